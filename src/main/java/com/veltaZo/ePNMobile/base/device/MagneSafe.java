package com.veltaZo.ePNMobile.base.device;

import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;

public class MagneSafe extends BTDevice {
    public SerialMessage swipe_prepare()
    {
        return new SerialMessage(false);
    }

    public SerialMessage swipe_cancel()
    {
        return new SerialMessage(false);
    }

    public SerialMessage pre_disconnect()
    {
        SerialMessage endSwipe = new SerialMessage(false);
        endSwipe.appendString("02");
        // Data length: 00
        endSwipe.appendString("00");
        // Carriage return terminator
        endSwipe.appendByte((byte) 0x0d);
        return endSwipe;
    }
    
    public SerialMessage test_connect()
    {
        SerialMessage test = new SerialMessage(false);
        test.appendString("14");
        // Data length: 00
        test.appendString("00");
        // Carriage return terminator
        test.appendByte((byte) 0x0d);
        return test;
    }

    public SerialCardData parse_swipe(SerialMessage upperResponse) {
        // cleanResponse overwrites upperResponse in place with the padding-free bytes, so the
        // length check below compares the stripped message with its track prefix, and SetEncrypted
        // receives the stripped form.
        SerialMessage response = cleanResponse(upperResponse);
        SerialCardData result = new SerialCardData();
        result.SetTrack(response);
        // Anything after the track data is the encrypted block
        if (upperResponse.length() > response.length()) {
            result.SetEncrypted("MagneSafe", upperResponse);
            // The flag stays set once any swipe carries data after the '|'; nothing in this class
            // clears it.
            bEncryptedSwipe = true;
        }
        return result;
    }

    // Each device will have a different formatted message requiring parsing which I format as clean
    private SerialMessage cleanResponse(SerialMessage dirty) {

        // Returns the bytes before the first '|', or the whole stripped message when there is
        // none; empty input gives an empty result.
        SerialMessage clean = new SerialMessage(false);
        // Strip 0xF1 padding and null bytes.
        for(int i = 0; i < dirty.length(); ++i) {
            byte current = dirty.getByte(i);
            if (current != (byte) 0xf1 && current != 0) {
                clean.appendByte(current);
            }
        }
        /// Shifting the clean data into dirty
        dirty.clearMessage();
        dirty.appendMessage(clean);
        clean.clearMessage();


        // Track data ends at the first '|'
        for(int i = 0; i < dirty.length(); ++i) {
            byte current = dirty.getByte(i);
            if(current == (byte)'|') {
                break;
            } else {
                clean.appendByte(current);
            }
        }
        return clean;
    }

    public String getName() { return "MAGTEK"; }
    public boolean isEncryptionAllowed() { return true; }
    public boolean isSwiper() { return true; }
}
