/*
 * Decodes card-reader response buffers and relays the outcome to registered listeners. Byte 2
 * names the message kind; for the error kinds 0xA0, 0xB0 and 0xF0, handleError uses byte 3 to pick
 * one err_ method, which, like card_swiped and continue_transaction, repeats the call on every
 * listener in registration order. Listeners must be added before a buffer is handled to hear about
 * it. The other methods are stand-alone predicates over a buffer, a type byte or a hex string,
 * plus a trimming helper.
 */
package com.veltaZo.ePNMobile.base.util;

import brarolin.iso7816emv.EmvTags;
import brarolin.utils.TlvUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class MP200 implements Interface_MP200
{

    private final static String cvm_split_regex = "(?<=\\G..)"; // used to split hex bytes into a string array
    public static boolean catch_next_error = true;
    /**
     * An ArrayList, so a listener added twice is notified twice and removeListener drops only its
     * first occurrence.
     */
    private final List<Interface_MP200> listeners = new ArrayList<Interface_MP200>();
    private static final byte BYTE_USED_AS_NULL = (byte) 0xBB; // -69 in decimal
    public void initializeDevice()
    {
    }


    /**
     * Only checks bounds, because passing BYTE_USED_AS_NULL makes the other overload skip the byte
     * comparison: a 3-byte buffer gives true for position 2 and false for 3.
     */
    public boolean isByteInArrayAtPosition(byte[] buffer, int position)
    {
       return isByteInArrayAtPosition(buffer, BYTE_USED_AS_NULL, position);
    }

    /**
     * Because 0xBB means no comparison, a call that looks for 0xBB returns true whatever byte sits
     * at position, as long as the buffer is long enough.
     */
    public boolean isByteInArrayAtPosition(byte[] buffer, byte theByte, int position)
    {
    	boolean isByte = false;
    	if(theByte==BYTE_USED_AS_NULL) // was passed without a b value
    	{
    		if(buffer != null && buffer.length > position)
    			isByte = true;
    	}
    	else
    	{
	        if(buffer != null && buffer.length > position && buffer[position] == theByte)
	        	isByte = true;
    	}
    	return isByte;
    }

    public void handleError(byte[] buffer)
    {
        // The second argument is the position, so this only checks that index 2 exists.
        if(isByteInArrayAtPosition(buffer, 2)) // buffer[2] holds the message type
        {
            // Unknown kinds fall through and notify nobody.
            switch (buffer[2]) {
                case (byte) 0xA0:
                    handle_A0_Error(buffer);
                    break;
                case (byte) 0xB0:
                    handle_B0_Error(buffer);
                    break;
                case (byte) 0xF0:
                    handle_F0_Error(buffer);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A buffer of three bytes or fewer, or an unlisted code, notifies nobody; the A0 and B0
     * handlers behave the same way.
     */
    public void handle_F0_Error(byte[] buffer)
    {
        if(isByteInArrayAtPosition(buffer, 3))
        {
            switch(buffer[3])
            {
                case (byte) 0x00:
                    err_system_error();
                    break;
                case (byte) 0x01:
                    err_low_battery();
                    break;
                case (byte) 0x02:
                    err_tamper_detected();
                    break;
                default:
            }
        }
    }

    /**
     * Codes 0x00 to 0x05 map in order, e.g. {.., .., 0xA0, 0x04} raises err_card_removed.
     */
    public void handle_A0_Error(byte[] buffer)
    {
        if(isByteInArrayAtPosition(buffer, 3))
        {
            switch(buffer[3])
            {
                case (byte) 0x00:
                    err_transaction_error();
                    break;
                case (byte) 0x01:
                    err_transaction_timeout();
                    break;
                case (byte) 0x02:
                    err_transaction_cancelled();
                    break;
                case (byte) 0x03:
                    err_card_error();
                    break;
                case (byte) 0x04:
                    err_card_removed();
                    break;
                case (byte) 0x05:
                    err_invalid_mag_stripe();
                    break;
                default:
            }
        }
    }

    public void handle_B0_Error(byte[] buffer)
    {
        if(isByteInArrayAtPosition(buffer, 3))
        {
            switch(buffer[3])
            {
                case (byte) 0x00:
                    err_security_error();
                    break;
                case (byte) 0x01:
                    err_command_timeout();
                    break;
                case (byte) 0x02:
                    err_command_lrc_fail();
                    break;
                case (byte) 0x03:
                    err_invalid_command();
                    break;
                case (byte) 0x04:
                    err_invalid_parameter();
                    break;
                // Raises the same event as code 0x02 of group 0xA0, so listeners cannot tell the
                // two apart.
                case (byte) 0x0E:
                    err_transaction_cancelled();
                    break;
                default:
                    break;
            }
        }
    }

    public byte[] trimMP200Bytes(byte[] buffer) // drops the three leading bytes and the last byte
    {
        // Each ArrayUtils.remove returns a new array; a 10-byte buffer yields bytes 3 to 8, six
        // bytes, and a buffer shorter than four bytes throws IndexOutOfBoundsException.
        byte[] trimmed = ArrayUtils.remove(ArrayUtils.remove(ArrayUtils.remove(buffer, 0), 0), 0);
        return ArrayUtils.remove(trimmed, trimmed.length - 1);
    }

    public void addListener(Interface_MP200 toAdd) {
        listeners.add(toAdd);
    }

    public void removeListener(Interface_MP200 toRemove) {
        listeners.remove(toRemove);
    }

    /**
     * Every listener method relays this way: an exception thrown by one listener stops delivery to
     * those after it.
     */
    @Override
    public void err_system_error() {
        for (Interface_MP200 hl : listeners) {
            hl.err_system_error();
        }
    }

    @Override
    public void err_low_battery() {
        for (Interface_MP200 hl : listeners) {
            hl.err_low_battery();
        }
    }

    @Override
    public void err_tamper_detected() {
        for (Interface_MP200 hl : listeners) {
            hl.err_tamper_detected();
        }
    }

    @Override
    public void err_transaction_error() {
        for (Interface_MP200 hl : listeners) {
            hl.err_transaction_error();
        }
    }

    @Override
    public void err_transaction_timeout() {
        for (Interface_MP200 hl : listeners) {
            hl.err_transaction_timeout();
        }
    }

    @Override
    public void err_transaction_cancelled() {
        for (Interface_MP200 hl : listeners) {
            hl.err_transaction_cancelled();
        }
    }

    @Override
    public void err_card_error() {
        for (Interface_MP200 hl : listeners) {
            hl.err_card_error();
        }
    }

    @Override
    public void err_card_removed() {
        for (Interface_MP200 hl : listeners) {
            hl.err_card_removed();
        }
    }

    @Override
    public void err_invalid_mag_stripe() {
        for (Interface_MP200 hl : listeners) {
            hl.err_invalid_mag_stripe();
        }
    }

    @Override
    public void err_security_error() {
        for (Interface_MP200 hl : listeners) {
            hl.err_security_error();
        }
    }

    @Override
    public void err_command_timeout() {
        for (Interface_MP200 hl : listeners) {
            hl.err_command_timeout();
        }
    }

    @Override
    public void err_command_lrc_fail() {
        for (Interface_MP200 hl : listeners) {
            hl.err_command_lrc_fail();
        }
    }

    @Override
    public void err_invalid_command() {
        for (Interface_MP200 hl : listeners) {
            hl.err_invalid_command();
        }
    }

    @Override
    public void err_invalid_parameter() {
        for (Interface_MP200 hl : listeners) {
            hl.err_invalid_parameter();
        }
    }

    @Override
    public void continue_transaction() {
        for (Interface_MP200 hl : listeners) {
            hl.continue_transaction();
        }
    }

    /**
     * True only when TlvUtil finds a value for the authorisation response code tag; a missing tag
     * or any parsing exception gives false.
     */
    public boolean has_Approval_Or_Decline(byte[] buffer)
    {
        try {
            byte[] tag = TlvUtil.getValue(buffer, EmvTags.AUTHORISATION_RESPONSE_CODE);
            if(tag!=null)
            {
                return true;
            }
        }catch(Exception e){
            return false;
        }

        return false;
    }

    /**
     * Indexes byte 2 directly, so a non-null buffer needs at least three bytes; 0x52, 0x53 and
     * 0x54 are the same type bytes that is_EMV, is_MSR and is_NFC accept.
     */
    public boolean is_transaction_ready(byte[] buffer)
    {
        return buffer != null && (buffer[2] == 0x52 || buffer[2] == 0x53 || buffer[2] == 0x54);
    }

    public boolean is_error(byte[] buffer)
    {
        return buffer != null && (buffer[2] == (byte) 0xA0 || buffer[2] == (byte) 0xB0 || buffer[2] == (byte) 0xF0);
    }

    /**
     * Together with is_NFC this covers all four card-response kinds 0x42 to 0x45, so each such
     * byte is either EMV or NFC.
     */
    public boolean is_EMV(byte letAsciiType)
    {
        return letAsciiType == 0x52 || letAsciiType == 0x42 || letAsciiType == 0x43;
    }

    public boolean is_MSR(byte letAsciiType)
    {
        return letAsciiType == 0x53;
    }

    public boolean is_NFC(byte letAsciiType)
    {
        return letAsciiType == 0x54 || letAsciiType == 0x44 || letAsciiType == 0x45;
    }

    public boolean is_debit(byte basicType)
    {
        return basicType == 0x02;
    }

    @Override
    public void card_swiped()
    {

        for (Interface_MP200 hl : listeners) {
            hl.card_swiped();
        }
    }
    public boolean is_card_response(byte[] buffer)
    {
        return buffer != null && (buffer[2] == 0x42 || buffer[2] == 0x43 || buffer[2] == 0x44 || buffer[2] == 0x45);
    }

    /**
     * Goes through the bounds-checked overload, so a null or short buffer gives false rather than
     * an exception.
     */
    public boolean is_declined_NFC(byte[] buffer)
    {
        return isByteInArrayAtPosition(buffer, (byte) 0x45, 2);
    }

    public boolean is_declined_EMV(byte[] buffer)
    {
        return isByteInArrayAtPosition(buffer, (byte) 0x43, 2);
    }

    /**
     * Returns false when the first chunk is 1E, 5E, 03, 05, 43 or 45, ignoring case, and there is
     * no third chunk or the third chunk is 00; every other input returns true.
     */
    public boolean skip_Signature(String sShortInfo)
    {
        // The \G lookbehind splits after every second character: "1E0301" gives [1E, 03, 01], and
        // an odd length leaves a one-character last chunk.
        String[] sCardResp = sShortInfo.split(cvm_split_regex);
        // "1E0300" and "03" end up false, while "1E0301" has third chunk 01 and returns true.
        if((sCardResp[0].equalsIgnoreCase("1E") || sCardResp[0].equalsIgnoreCase("5E")) && (sCardResp.length < 3 || sCardResp[2].equalsIgnoreCase("00")))
        {
            return false;
        }
        else return !((sCardResp[0].equalsIgnoreCase("03") ||
                sCardResp[0].equalsIgnoreCase("05") ||
                sCardResp[0].equalsIgnoreCase("43") ||
                sCardResp[0].equalsIgnoreCase("45")) && (sCardResp.length < 3 || sCardResp[2].equalsIgnoreCase("00")));
    }

    /**
     * Null or empty gives false; otherwise true only for first byte 0x07.
     */
    public boolean isNFC_CHIP(byte[] cmdVP) {
        return !ArrayUtils.isEmpty(cmdVP) && cmdVP[0] == 0x07;
    }
}
