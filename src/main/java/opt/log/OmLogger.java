/*
 * One shared logger named OmLogger, so every class writes to the same slf4j logger.
 */
package opt.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The one logger that the provisioning client writes to; slf4j-simple prints its lines to the console. */
public class OmLogger {
    public static final Logger logger = LoggerFactory.getLogger("OmLogger");
}
