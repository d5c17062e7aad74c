/*
 * A watchdog that runs on its own thread beside a Send_Http exchange. Once the time is up it
 * closes the socket, which makes any read blocked on that socket end with an exception.
 */
package com.app.provisioning;

import java.io.IOException;
import java.net.Socket;

import opt.log.OmLogger;

/** Closes the socket after the given seconds if the exchange has not closed it by then. */
public class Timer implements Runnable {
    private final Socket socket;
    private final Send_Http sender;
    private final int seconds;

    public Timer(Socket socket, Send_Http sender, int seconds) {
        this.socket = socket;
        this.sender = sender;
        this.seconds = seconds;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            // An interrupt before the time is up cancels the close, so whoever holds this thread
            // can stop the watchdog by interrupting it.
            return;
        }
        // A socket the exchange has already closed is left alone, so nothing is logged for
        // exchanges that finished in time.
        if (socket != null && !socket.isClosed()) {
            OmLogger.logger.info("[TIMER-HTTP] : no answer from " + sender.ip + " in " + seconds + " s, closing");
            try {
                socket.close();
            } catch (IOException e) {
                OmLogger.logger.error("[TIMER-HTTP] : closing failed " + e);
            }
        }
    }
}
