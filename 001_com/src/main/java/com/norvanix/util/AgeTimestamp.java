package com.norvanix.util;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that stores timestamp or epoch time of last value update.
 * refresh() updates timestamp. You can check whether value is outdated by ageMillis() value
 * or isOlderThan() method
 */
public class AgeTimestamp extends Date {


    Logger log = LoggerFactory.getLogger("Timestamp");

    /**
     * Not used by this class.
     */
    public static final int DEFAULT_LIMIT = 4;

    public AgeTimestamp(){
        super((new Date()).getTime());
    }

    /**
     * updates timestamp to current epoch time
     */
    public void refresh(){
        long time = new Date().getTime()   ;
        setTime(time);
        if (log.isDebugEnabled()) log.debug("update ts: "+time);
    }


    /**
     * checks if value was not updated for more than given milliseconds
     */
    public boolean isOlderThan(long millis) {
        // Age must be strictly greater than millis; equal age counts as not older.
        long r = new AgeTimestamp().getTime()-this.getTime();
        return r > millis;
    }

    /**
     * returns age in milliseconds (1 if no time has passed)
     */
    public long ageMillis() {
        // If the system clock goes back, the age can be negative.
        long r = new Date().getTime()-this.getTime();
        r = Long.valueOf(r);
        // Zero is reported as 1, so callers that divide by the age never divide by zero.
        if(r!=0) {
            return   r ;
        }else {
            return 1;
        }
    }



}
