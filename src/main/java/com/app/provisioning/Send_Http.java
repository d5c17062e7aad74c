/*
 * Sends a packet to a server as an HTTP request over a TCP socket, reads the reply, unwraps it and
 * passes it to IncomingInformation, running as a Runnable on its own thread. The constructor
 * copies the packet and picks one of three paths for run(). Provisioning requests with the listed
 * exception types use an attempt loop whose odd and even attempts are wrapped differently. Other
 * provisioning requests try up to three times and then fall back through Transport_Type.
 * Non-provisioning requests poll for balance with timed pauses. A static set of tried proxy
 * addresses is shared by every instance and is cleared after a completed exchange or when a
 * non-proxy path starts.
 */
package com.app.provisioning;

import android.os.Message;
import android.util.Log;

import com.app.provisioning.ConfigurationConstants.ExceptionType;
import com.app.provisioning.ConfigurationConstants.RequestType;
import com.app.rktpdialer.MainActivity;
import com.app.rktpdialer.StartProv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

import opt.log.OmLogger;

import org.apache.commons.codec.binary.Base64;

public class Send_Http implements Runnable 
{
	String ip;
	int port;
	/**
	 * Packet sent on each attempt; createRandomProv replaces it with a newly encrypted packet
	 * before a fallback hands it on.
	 */
	byte info[];
	Socket clientSocket;
	InputStream input;
	boolean isBalance = false;
	OutputStream outToServer;
	/**
	 * Starts as a 4096-byte buffer but is replaced on each exchange by the unwrapped and decoded
	 * reply, so its length is the reply's length.
	 */
	byte message_received[];
	int ctr;
	IncomingInformation incInfo;
	/**
	 * Bytes shown per row by printHexDump.
	 */
	private static final int WIDTH = 20; 
	RequestType rqst;
	ExceptionType exp;
	public static final String HTTP_REQUEST_HEADER = "GET /clientCGI HTTP/1.1\r\n";
	public static final String HTTP_REQUEST_START_DELIMITER = "xxxxx";
	long timeBalanceStart;
	long timeBalanceEnd;
	boolean isBsRequest = false;
	
	/**
	 * When 1, the packet is Base64-encoded before HTTP wrapping and the reply is Base64-decoded
	 * after unwrapping; any other value sends the bytes unchanged.
	 */
	private int encodingVal = 0;
	Transport_Type type;
	/**
	 * Static, so the set is shared across all instances and threads; add returning false means the
	 * proxy address was already attempted.
	 */
	static HashSet<String> triedProxyIps=new HashSet<String>();
	int tcpTimeout;
	HttpWrapUnwrap httpWrapUnwrap;
	int  send_len;
	
	/**
	 * The packet is cloned, so later changes by the caller do not reach this request. isBsRequest
	 * is set only for PROV with PROV_PROXY_EX, GOOGLE_DNS_EX, NEW_DOMAIN_EX, SAVED_DNS_EX, NONE or
	 * FREE_LIST; other PROV types such as DNS_EX or HARD_CODED_EX leave both flags false; any
	 * other request type sets isBalance.
	 */
	public Send_Http(byte[] packet, String destinationIP, int portNum, RequestType rq, ExceptionType ex)
	{
		ip=destinationIP;
		port=portNum;
		// Used both as the connect timeout and as the read timeout, in milliseconds.
		tcpTimeout = 10000;
		info=packet.clone();
		message_received=new byte[4096];
		incInfo=new IncomingInformation();
		ctr=1;
		this.rqst=rq;
		this.exp=ex;
		httpWrapUnwrap= new HttpWrapUnwrap();
		
		if(rqst == RequestType.PROV)
		{
			if(exp == ExceptionType.PROV_PROXY_EX ||(exp == ExceptionType.GOOGLE_DNS_EX ||(exp == ExceptionType.NEW_DOMAIN_EX|| (exp == ExceptionType.SAVED_DNS_EX))||(exp == ExceptionType.NONE)|| (exp == ExceptionType.FREE_LIST)))
			{
				this.isBsRequest=true;
			}
		}
		else
		{
			isBalance=true;
		}
	}

	public int getEncodingVal() {
		return encodingVal;
	}

	public void setEncodingVal(int encodingVal) {
		this.encodingVal = encodingVal;
	}


	/**
	 * Rebuilds info from a copy of Information.infoWithoutChange, passing the two-byte value read
	 * at offset 2 to ContinuousEncryption.encrypt, which works on tempInfo in place; the returned
	 * length trims the result.
	 */
	public void createRandomProv()
	{
		OmLogger.logger.info("Error 1");	 
		byte[] tempInfo	=	Arrays.copyOfRange(Information.infoWithoutChange, 0, Information.infoWithoutChange.length);
		OmLogger.logger.info("New Packet  "+tempInfo[0]+" "+tempInfo[1]);
		PacketStructure pt=new  PacketStructure();
		int s1=pt.twoByteToInt(tempInfo,2);
		int length=ContinuousEncryption.encrypt(tempInfo, s1  );	
		// On a non-positive length info keeps the packet it already holds.
		if(length<=0)
		{
			OmLogger.logger.info("Encryption failed because of insufficient memory");
			return;
		}
		info	=	Arrays.copyOfRange(tempInfo, 0, length);
	}

	/**
	 * Balance requests always proceed; provisioning requests proceed only while
	 * incInfo.ignoreMoreReq is false.
	 */
	public void run()
	{
		if(this.rqst == RequestType.BALANCE ||!incInfo.ignoreMoreReq)
		{
			if(this.isBsRequest)
			{
				// The stored attempt count is forced to at least 1 and doubled, then capped at 4,
				// and the loop always starts at 1. Example: a stored 3 gives 6, which is capped to
				// 4, so i runs 1 to 4; a stored 0 gives 2.
				int maxAttempts = MainActivity.sharedpreferences.getInt(MainActivity.sigAttempt, 0);
				int sizeSipSvr = 4;

				if(maxAttempts == 0) {maxAttempts = 1;}
				maxAttempts *= 2;
				if(this.exp == ExceptionType.PROV_PROXY_EX )
				{						
					// A proxy address already in the shared set is not tried again: the handler
					// gets message 14 and run ends.
					if(! triedProxyIps.add(this.ip)){
						Message.obtain(MainActivity.handler_, 14).sendToTarget();	
						return;
					}					
				}

				OmLogger.logger.info("[PROV-PROXY]-HTTP :: ["+ip+" : "+port+"]");
				if(maxAttempts > sizeSipSvr)
				{
					maxAttempts = sizeSipSvr;
					sizeSipSvr = 1;
				}else{
					sizeSipSvr = 1;
				}

				// retried only on exceptions; a completed exchange leaves the loop
				for(int i=sizeSipSvr;i <= maxAttempts;i++)
				{
					// Odd attempts pass false and even attempts pass true to the wrapper, so with
					// 4 attempts the sequence is false, true, false, true.
					boolean isEvenAttempt;
					if ( (i%2)==1 )
						isEvenAttempt = false;
					else
						isEvenAttempt = true;

					try
					{

						// Each attempt uses a fresh socket, because the previous one is closed on
						// both success and failure.
						clientSocket=new Socket();
						
						if( exp == ExceptionType.PROV_PROXY_EX )
						{
							OmLogger.logger.info("[TIMER-HTTP] : Provisioning Proxy");
							// For proxy requests a Timer is given this socket and this instance on
							// a separate thread before the connect begins.
							Timer timer = new Timer(clientSocket,this,4);
							Thread t = new Thread(timer);
							t.start();
						}

						clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip),port),tcpTimeout);
			     		clientSocket.setSoTimeout(tcpTimeout);
						outToServer=clientSocket.getOutputStream();
						input=clientSocket.getInputStream();


						byte[] feDataToSend = null;
						// The wrapper receives the length of the encoded bytes, not that of the
						// raw packet.
						if(getEncodingVal() == 1)
						{
							Base64 base64 = new Base64();
							byte[] encodedPacket = base64.encode(this.info);
							OmLogger.logger.info("Encoded Http Packet Length: " + encodedPacket.length);
							feDataToSend = httpWrapUnwrap.httpWrapClientSide(encodedPacket, encodedPacket.length, getEncodingVal(), isEvenAttempt);
						}
						else
						{ 
							feDataToSend = httpWrapUnwrap.httpWrapClientSide(info,info.length, getEncodingVal(), isEvenAttempt);
						}

						OmLogger.logger.info("length of http wrapper: "+feDataToSend.length);

						outToServer.write(feDataToSend,0,feDataToSend.length);
						outToServer.flush();
						OmLogger.logger.info("Http msg sent to server successfull");

						// This path reads with a second argument of 1; the hard-coded provisioning
						// path uses 0.
						byte[] data = httpWrapUnwrap.receiveHttpMsg(input,1, getEncodingVal());

						// On an empty reply the socket is closed. A proxy request then reports
						// message 14 and returns; other types continue to unwrapping.
						if(data==null || data.length<=0)
						{
							OmLogger.logger.info("Http msg -> no rcvMsg rcvd");
							if (clientSocket != null){
								try{
									clientSocket.close();
								}catch(IOException ioException){
									OmLogger.logger.error("ng : Socket closing"+Log.getStackTraceString(ioException));
									}
							}
							if(exp == ExceptionType.PROV_PROXY_EX ){
									Message.obtain(MainActivity.handler_, 14).sendToTarget();
									return;
								}
							}
						message_received  = httpWrapUnwrap.httpUnwrapClientSide(data);	

						// Decoding runs after unwrapping, in the reverse order of the
						// encode-then-wrap step used when sending.
						if(encodingVal==1)
						{
						Base64 base64 = new Base64();
						message_received = base64.decode(message_received);
						}
						
				
						if(!incInfo.ignoreMoreReq)
						{
							OmLogger.logger.info("Http once success 2");
							Transport_Type.showInit=false;
							
							incInfo.processInformation(message_received,message_received.length,true);
						}
						
						if (clientSocket != null){
							try{
								clientSocket.close();
							}catch(IOException io){
								 OmLogger.logger.error("ng : Socket closing"+Log.getStackTraceString(io));
								}
						}
					}		
					catch(Exception ep)
					{

						// Any failure closes the socket, and the exception type then decides
						// whether to retry or hand off. Example: for GOOGLE_DNS_EX, a failure at
						// i=1 retries, while at i=2 the test 3>2 holds, so sendFromApi takes over
						// and the loop ends.
						OmLogger.logger.error("ng : Provisioning init exception:"+Log.getStackTraceString(ep));

						if (clientSocket != null){
							try{
								clientSocket.close();
							}catch(IOException ioException){}
						}
						
						
						// Only when i equals maxAttempts does a proxy request report message 14;
						// the continue then ends the loop.
						if ((i + 1 > maxAttempts) && exp == ExceptionType.PROV_PROXY_EX ){
							Message.obtain(MainActivity.handler_, 14).sendToTarget();
							continue;
							}
						
						if(this.exp == ExceptionType.GOOGLE_DNS_EX && ( i + 1>2 ))
								{
							DnsResolverAPI.sendFromApi(info, ip);
								break;
								}
						
						if(this.exp == ExceptionType.NEW_DOMAIN_EX && ( i + 1>2 ))
							{
						DnsResolverAPI.sendFromNewDomain(info, ip);
							break;
							}
						if(this.exp == ExceptionType.SAVED_DNS_EX && ( i + 1>2 ))
							{
						StartProv.sendFromSavedDns(info, ip);
							break;
							}
						
						if(this.exp == ExceptionType.FREE_LIST && ( i + 1>2 ))
						{
					StartProv.callFreeNow(info);
						break;
						}
						continue;
					}
				
					try{
						
						// Clearing after a completed exchange lets the same proxy addresses be
						// tried again by later requests.
						if (!triedProxyIps.isEmpty()){
							triedProxyIps.clear();
						}
					
					}catch(Exception exception){}

					break;
					
				}
				
				if((maxAttempts == 0) && exp == ExceptionType.PROV_PROXY_EX )
						{
							Message.obtain(MainActivity.handler_, 14).sendToTarget();		
					
						}
				return;
			}
			else
			{
				OmLogger.logger.info("Inside dum http");
				// showInit is raised only while no provisioning info exists yet.
				if(Transport_Type.provInfo==null)
				{
					Transport_Type.showInit=true;
				}
				try{
					
					if (!triedProxyIps.isEmpty()){
						triedProxyIps.clear();
					}
				
				}catch(Exception exception){}
				
				// Duration of the previous balance exchange, subtracted from the next pause.
				long end = 0;
				int noOfTry = 3;

				for(int i=0;i < noOfTry;i++)
				{
					try
					{
						if(!this.isBalance)
						{						
							clientSocket=new Socket();
							OmLogger.logger.info("[TIMER-HTTP] : HardCoded");
							Timer timer = new Timer(clientSocket,this,4);
							Thread t = new Thread(timer);
							t.start();
							clientSocket.connect(new InetSocketAddress(InetAddress.getByName(ip),port),tcpTimeout);
			     			clientSocket.setSoTimeout(tcpTimeout );
							outToServer=clientSocket.getOutputStream();
							input=clientSocket.getInputStream();
							// Hard-coded provisioning always wraps with isBS2Packet false and the
							// last argument true.
							httpWrapUnwrap.isBS2Packet=false;
							byte[] feDataToSend = null;
							if(this.encodingVal == 1)
							{
								Base64 base64 = new Base64();
								byte[] encodedPacket = base64.encode(this.info);
								OmLogger.logger.info("Encoded Http Packet Length: " + encodedPacket.length);
								feDataToSend = httpWrapUnwrap.httpWrapClientSide(encodedPacket, encodedPacket.length, getEncodingVal(), true);
							}
							else
							{ 
								feDataToSend = httpWrapUnwrap.httpWrapClientSide(info,info.length, getEncodingVal(),true);
							}

							OmLogger.logger.info("length of http wrapper: "+feDataToSend.length);

							outToServer.write(feDataToSend,0,feDataToSend.length);
							outToServer.flush();
							OmLogger.logger.info("Http msg sent to server successfull");

							byte[] data = httpWrapUnwrap.receiveHttpMsg(input,0, getEncodingVal());

							if(data==null || data.length<=0)
							{
								OmLogger.logger.info("Http msg -> no rcvMsg rcvd");
							}
							message_received  = httpWrapUnwrap.httpUnwrapClientSide(data);	
							if(encodingVal==1)
							{
							Base64 base64 = new Base64();
							message_received = base64.decode(message_received);
							}
						
							Transport_Type.showInit=false;
							if(!incInfo.ignoreMoreReq)
							{
								OmLogger.logger.info("Http once success");
								// In free mode the reply's HTTP header is stored before
								// processing.
								if(MainActivity.isFree)
								{
								incInfo.freeHeader=httpWrapUnwrap.httpData.httpHeader;
								}
								incInfo.processInformation(message_received,message_received.length,false);
							}
							
							if (clientSocket != null){
								try{
									clientSocket.close();
								}catch(IOException ioException){OmLogger.logger.error("ng : Socket closing"+Log.getStackTraceString(ioException));}
							}
							// One completed exchange ends the hard-coded attempts.
							break;
						}
						else
						{
							// The balanceThreadRunning flag stays 1 while polling and is reset
							// after the loop.
							Transport_Type.balanceThreadRunning=1;
							// The pause is 2000, 3000 or 5000 ms for i = 0, 1 and 2 or more, minus
							// the time the previous exchange took. Example: at i=1, after a 400 ms
							// exchange, the thread sleeps 2600 ms; after a 3500 ms exchange, abs
							// gives 500 ms.
							long sleepTimer = 2000;
							if (i==1)
							{
								sleepTimer = 3000;
							}else if(i > 1)
							{
								sleepTimer = 5000;
							}
							Thread.sleep(Math.abs(sleepTimer - end));
							
							// Checked after the pause, so a stop requested during the sleep
							// prevents the next request.
							if(incInfo.stopBalanceRequest)
							{
								break;
							}

							OmLogger.logger.info("[TIMER-HTTP] : Balance");
							Timer timer = new Timer(clientSocket,this,4);
							Thread t = new Thread(timer);
							t.start();
							if (clientSocket != null){
								clientSocket.close();
							}
							// The previous socket is closed first, and the new socket connects in
							// its constructor without the explicit connect timeout.
							clientSocket=new Socket(ip,port);
			     			clientSocket.setSoTimeout(tcpTimeout);
							outToServer=clientSocket.getOutputStream();
							input=clientSocket.getInputStream();
							
							timeBalanceStart = System.currentTimeMillis();
							byte[] feDataToSend = null;
							// Plain balance requests, with neither the proxy flag nor the sip flag
							// set, skip Base64 and wrap with true; proxy and sip requests honour
							// encodingVal and wrap with false.
							if( (!incInfo.BalProxyFlag && !incInfo.balSipFlag))
							{ 
								httpWrapUnwrap.isBS2Packet=false;
								feDataToSend = httpWrapUnwrap.httpWrapClientSide(info,info.length, getEncodingVal(),true);
							}
							else
							{
								if(this.encodingVal == 1)
								{
									Base64 base64 = new Base64();
									byte[] encodedPacket = base64.encode(this.info);
									OmLogger.logger.info("Encoded Http Packet Length: " + encodedPacket.length);
									feDataToSend = httpWrapUnwrap.httpWrapClientSide(encodedPacket, encodedPacket.length, getEncodingVal(), false);
								}
								else
								{ 
									feDataToSend = httpWrapUnwrap.httpWrapClientSide(info,info.length, getEncodingVal(),false);
								}
							}

							OmLogger.logger.info("length of http wrapper: "+feDataToSend.length);
							OmLogger.logger.info("Balance HTTP Packet : " + printHexDump(feDataToSend, feDataToSend.length));
							outToServer.write(feDataToSend,0,feDataToSend.length);
							outToServer.flush();

							OmLogger.logger.info("Http msg sent to server successfull");
							byte[] data;
							if( (!incInfo.BalProxyFlag && !incInfo.balSipFlag))
							{
								data = httpWrapUnwrap.receiveHttpMsg(input,0, getEncodingVal());
							}
							else
							{
								data = httpWrapUnwrap.receiveHttpMsg(input,1, getEncodingVal());
							}

							if(data==null || data.length<=0)
							{
								OmLogger.logger.info("Http msg -> no rcvMsg rcvd");
							}
							
							if( (!incInfo.BalProxyFlag && !incInfo.balSipFlag))
							{
								message_received  = httpWrapUnwrap.httpUnwrapClientSide(data);
								OmLogger.logger.info("Outside Balance proxy HTTP."+message_received.length);
								incInfo.processBalanceInformation(message_received,message_received.length);
							}
							else
							{
								message_received  = httpWrapUnwrap.httpUnwrapClientSide(data);	
								if(encodingVal==1)
								{
								Base64 base64 = new Base64();
								message_received = base64.decode(message_received);
								}

								// Sip replies are processed directly, while proxy replies are
								// first reshaped by BalanceProxy.getProxyPacket.
								if(incInfo.balSipFlag)
									incInfo.processBalanceInformation(message_received,message_received.length);
								else
								{
									byte[] proxyPacket = BalanceProxy.getProxyPacket(message_received, message_received.length);
									OmLogger.logger.info("Inside Balance proxy HTTP."+proxyPacket.length);
									incInfo.processBalanceInformation(proxyPacket,proxyPacket.length);
								}
							}
							OmLogger.logger.info("Index= "+i);	

							timeBalanceEnd = System.currentTimeMillis();
							end =  timeBalanceEnd - timeBalanceStart;
							// A slot restart sets i to 0, and the loop increment makes it 1, so
							// polling continues with a 3000 ms pause and no subtraction.
							if(Transport_Type.balanceSlotRestart==1)
							{
								Transport_Type.balanceSlotRestart=0;
								end = 0;
								i = 0;
							}
						}
					}
					catch (Exception e)
					{
						// Exceptions with no message and those with any message other than a
						// permission error are handled alike. For non-balance requests with the
						// network on, info is re-encrypted and handed to the DNS or hard-coded
						// fallback, and the loop stops; a failed balance request moves on to the
						// next try.
						if(e.getMessage()==null)
						{
								if (clientSocket != null){
									try{
										clientSocket.close();
									}catch(IOException ioException){	ioException.printStackTrace();	}
								}
							if(!this.isBalance && !Transport_Type.networkOff)
							{								
								createRandomProv();
								if(this.exp == ExceptionType.DNS_EX)
								{
									Transport_Type transport_Type = new Transport_Type();
									transport_Type.sendDnsRequest(info);
									break;
								}
								if(this.exp == ExceptionType.HARD_CODED_EX)
								{
									if(Transport_Type.updateDetails)
									{
										  Transport_Type transport_Type= new Transport_Type();
										  transport_Type.sendProvisioningRequestFromDetailsElse(info);
										  break;
									}
									else
									{
										Transport_Type transport_Type= new Transport_Type();
										transport_Type.sendProvisioningRequest(info);
									}
								}
								break;
							}
						}
						else
						{
							// A permission error marks the network as off, sets the reason text,
							// sends handler message 0 and ends the loop.
							if(e.getMessage().contains("Permission denied") || e.getMessage().contains("EACCES"))
							{
								Transport_Type.networkOff = true;
								Transport_Type.networReasonSet="Permission Denied. Please check your permission settings";
								Message.obtain(MainActivity.handler_, 0).sendToTarget();
								break;					
							}
							else
							{
								if (clientSocket != null){
									try{
										clientSocket.close();
									}catch(IOException ioException){	ioException.printStackTrace();	}
								}

								if(!this.isBalance && !Transport_Type.networkOff)
								{
									createRandomProv();
									if(this.exp == ExceptionType.DNS_EX)
									{
										Transport_Type transport_Type = new Transport_Type();
										transport_Type.sendDnsRequest(info);
										break;
									}

									if(this.exp == ExceptionType.HARD_CODED_EX)
									{
										if(Transport_Type.updateDetails)
										{
											Transport_Type transport_Type= new Transport_Type();
											transport_Type.sendProvisioningRequestFromDetailsElse(info);
											break;
										}
										else
										{
											Transport_Type transport_Type= new Transport_Type();
											transport_Type.sendProvisioningRequest(info);
										}
									}
									break;
								}
							}
						}
					}
				}

				// After the balance loop ends, for any reason, the running and restart flags are
				// cleared and the last socket is closed.
				if (isBalance)
				{
					Transport_Type.balanceThreadRunning=0;
					if(Transport_Type.balanceSlotRestart == 1)
					{
						Transport_Type.balanceSlotRestart=0;
					}
					if (clientSocket != null)
					{
						try
						{
							clientSocket.close();
						}
						catch (IOException e)
						{
						
							e.printStackTrace();
						}
					}
				}
			}
		}

		return;
	}

	/**
	 * A newline goes before every WIDTH bytes, and each byte is shown as two lowercase hex digits
	 * and a space. Example: 45 bytes give rows of 20, 20 and 5. A len beyond the buffer throws,
	 * which returns the fallback text.
	 */
	public static String printHexDump(byte[] buf, int len) { 
		try
		{
		StringBuilder dump = new StringBuilder(); 
		for (int i = 0; i < len; i++) {

			if ((i % WIDTH) == 0) 
			{ 
				dump.append("\n"); 
			} 
			dump.append(String.format("%02x ", buf[i] & 0xff)); 
		} 
		return dump.toString(); 
		}
		catch(Exception e)
		{
			return "failed to print hexdump";
		}
		} 



}
