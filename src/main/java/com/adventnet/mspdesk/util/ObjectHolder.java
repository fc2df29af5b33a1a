/*
 * Holds the shared MSPDeskUtil, built once when this class is first initialized. It uses the
 * instance registered as MSPDESK_UTIL, or a new MSPDeskUtil when that lookup returns null or
 * throws.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;

class ObjectHolder {
    
        public static MSPDeskUtil instance;
        
        static {
            try {
               ServiceDeskUtil.getInstance();
               instance = (MSPDeskUtil) ServiceDeskUtil.getUtilClassInstance("MSPDESK_UTIL", null);
               if(instance == null){
                  instance = new MSPDeskUtil();
               }
            }
            catch (Exception e){
                MSPDeskUtil.logger.log(Level.SEVERE, "Unable to instantiate class for MSPDeskUtil:", e);
                instance = new MSPDeskUtil();
            }
        }    
    
    }
