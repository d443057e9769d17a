/*
 * Builds raw command byte sequences for a device that both prints and reads card swipes, and turns
 * its swipe replies into track text. Each command method returns a new SerialMessage for the
 * caller to send. parse_swipe passes the reply through cleanResponse, which strips padding and
 * rewrites the reply's framing bytes into '%', ';' and '?' sentinels before storing it as track
 * data. getPrintPNG and getPrintTest append raster commands to the message the base class builds,
 * while getMidLine builds its own. getPrintPNG centers images using the DRAW_WIDTH set in the
 * constructor.
 */
package com.veltaZo.ePNMobile.base.device;

import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;

public class Woosim extends BTDevice {

    /**
     * Sets inherited layout values; getPrintPNG centers narrower images inside the 384-dot
     * DRAW_WIDTH.
     */
    public Woosim() {
        DEFAULT_FONT = 0;
        PRINT_WIDTH = 32;
        DRAW_WIDTH = 384;
    }

    public SerialMessage swipe_prepare()
    {
        new SerialMessage(false);
        SerialMessage prepSwipe = new SerialMessage(false);
        prepSwipe.appendByte((byte) 27);
        prepSwipe.appendByte((byte) 77);
        prepSwipe.appendByte((byte) 69);
        return prepSwipe;
    }

    public SerialMessage swipe_cancel()
    {
        SerialMessage endSwipe = new SerialMessage(false);
        endSwipe.appendByte((byte) 0x04);
        return endSwipe;
    }

    public SerialMessage pre_disconnect()
    {
        SerialMessage endSwipe = new SerialMessage(false);
        // Cancel swipe.
        endSwipe.appendByte((byte) 0x04);
        // Reset
        endSwipe.appendByte((byte) 27);
        endSwipe.appendByte((byte) 64);
        return endSwipe;
    }

    @Override
    public SerialMessage test_connect() {
        // 1B 40 Reset
        // 1B 52 00 Select Char Set
        // 1B 20 00 Set character spacing
        // 1B 21 00 Character size
        // 1B 32 0A Set Character Height Spacing
        SerialMessage test = new SerialMessage(false);
        test.appendByte((byte) 27);
        test.appendByte((byte) 64);
        test.appendByte((byte) 27);
        test.appendByte((byte) 82);
        test.appendByte((byte) 0x00);
        test.appendByte((byte) 27);
        test.appendByte((byte) 32);
        test.appendByte((byte) 0x00);
        test.appendByte((byte) 27);
        test.appendByte((byte) 33);
        test.appendByte((byte) 0x00);
        test.appendByte((byte) 27);
        test.appendByte((byte) 50);
        test.appendByte((byte) 0x0A);
        return test;
    }

    /**
     * cleanResponse also overwrites upperResponse with its padding-stripped bytes, so the caller's
     * message is changed after this call.
     */
    public SerialCardData parse_swipe(SerialMessage upperResponse) {
        SerialMessage response = cleanResponse(upperResponse);
        SerialCardData result = new SerialCardData();
        result.SetTrack(response);
        return result;
    }

    // Each device will have a different formatted message requiring parsing which I format as clean
    private SerialMessage cleanResponse(SerialMessage dirty) {
        SerialMessage clean = new SerialMessage(false);
        SerialMessage responseHeader = new SerialMessage(false);
        responseHeader.appendByte((byte)2);
        responseHeader.appendString("E11");
        responseHeader.appendByte((byte)28);
        responseHeader.appendByte((byte)28);
        SerialMessage responseHeader2 = new SerialMessage(false);
        responseHeader2.appendByte((byte)2);
        responseHeader2.appendString("C11");
        responseHeader2.appendByte((byte)28);

        int dirtLength = dirty.length();

        // Strip 0xF1 padding and null bytes.
        for(int i = 0; i < dirtLength; ++i) {
            byte current = dirty.getByte(i);
            if (current != (byte) 0xf1 && current != 0) {
                clean.appendByte(current);
            }
        }
        // The length is taken before the shift so that the second loop walks exactly the stripped
        // bytes.
        int cleanLength = clean.length();
        /// Shifting
        dirty.clearMessage();
        dirty.appendMessage(clean);
        clean.clearMessage();
        SerialMessage lastheader = new SerialMessage(false);

        // Rewrite headers as track start sentinels and field separators as end sentinels
        for(int i = 0; i < cleanLength; ++i) {
            byte current = dirty.getByte(i);
            if(current == (byte)0x02)
            {
                lastheader.clearMessage();
                // Ten bytes from this STX are copied so they can be compared with both headers.
                // The shorter C11 header is tried first. If neither header matches, current stays
                // 0x02 and the STX byte is kept in the output.
                for(int u = 0; u < 10; ++u) {
                    lastheader.appendByte(dirty.getByte(i+u));
                }
                if (lastheader.toString().startsWith(responseHeader2.toString())) {
                    // One less than the header length, because the loop's ++i moves past the
                    // header's last byte.
                    i += responseHeader2.length() - 1;
                    current = '%';
                } else if (lastheader.toString().startsWith(responseHeader.toString())) {
                    i += responseHeader.length() - 1;
                    current = '%';
                }
            }
            else if(current == (byte)0x1c)
            {
                // FS followed by ETX ends the reply, so the closing '?' is added and later bytes
                // are dropped. For example, STX C11 FS B1234 FS 5678 FS ETX becomes %B1234?;5678?.
                if(dirty.getByte(i+1) == (byte)0x03) {
                    clean.appendByte((byte)'?');
                    return clean;
                }
                clean.appendByte((byte)'?');
                current = ';';
            }
            clean.appendByte(current);
        }
        return clean;
    }

    public SerialMessage getPrintPNG(byte[] img)
    {
        SerialMessage gPPrint = super.getPrintPNG(img);

        // Center narrower images with blank columns.
        if (imgBMP.getWidth() < DRAW_WIDTH) {
            // Example: a 200-dot image gives (384 - 200) / 2 = 92. That value is sent as a
            // column-graphics count, followed by 92 blank columns.
            int pad = (DRAW_WIDTH - imgBMP.getWidth()) / 2;
            gPPrint.appendByte((byte)27);
            gPPrint.appendByte((byte)42);
            gPPrint.appendByte((byte)1);
            gPPrint.appendByte((byte)pad);
            gPPrint.appendByte((byte)0);
            for(int i = 0; i < pad; ++i)
                gPPrint.appendByte((byte)0);
        }

        int width = imgBMP.getWidth();
        int height = imgBMP.getHeight();
        // Rounds the row up to whole bytes. A width of 300 gives 37 bytes plus 4 extra bits, so 38
        // bytes (304 dots), with the last 4 bits sent as zero.
        int bytes = width / 8;
        int extraBits = width % 8;

        if(extraBits > 0)
            ++bytes;

        gPPrint.appendByte((byte)27);
        gPPrint.appendByte((byte)88);
        gPPrint.appendByte((byte)52);
        gPPrint.appendByte((byte)bytes);
        gPPrint.appendByte((byte)height);

        byte out = 0;

        // One bit per pixel, most significant bit first.
        for(int r = 0; r < height; ++r)
        {
            // Each row runs over bytes*8 bits, so out is flushed at every eighth bit and never
            // carries bits into the next row.
            for(int i = 0; i < (bytes*8); ++i)
            {
                out<<=1;
                if((i >= width)||(!showPixel(i, r)))
                {
                } else {
                    out |= 1;
                }
                if((i%8)==7) {
                    gPPrint.appendByte(out);
                    out = 0;
                }
            }
        }
        // Line feed after the raster data.
        gPPrint.appendByte((byte)10);
        return gPPrint;
    }

    public SerialMessage getMidLine()
    {
        // 1B 2A 00 b8 00 00 00 00 00 00 00 00 (repeat line)

        SerialMessage gMLPrint = new SerialMessage(false);

        gMLPrint.appendByte((byte)27);
        gMLPrint.appendByte((byte)42);
        gMLPrint.appendByte((byte)0);
        gMLPrint.appendByte((byte)184);
        gMLPrint.appendByte((byte)0);
        // The 184 count in the header covers these 8 blank columns plus 176 columns of 0x10. Each
        // 0x10 column sets a single dot, so together they draw a thin horizontal rule set in from
        // the left edge.
        for(int i = 0; i < 8; ++i)
            gMLPrint.appendByte((byte)0);

        for(int i = 0; i < 176; ++i)
            gMLPrint.appendByte((byte)16);

        gMLPrint.appendByte((byte)10);

        return gMLPrint;
    }

    public SerialMessage getPrintTest()
    {
        SerialMessage gPPrint = super.getPrintTest();

        int r = 0;
        int c = 0;
        int rowBytes = 44;
        int rows = 50;

        gPPrint.appendByte((byte)27);
        gPPrint.appendByte((byte)88);
        gPPrint.appendByte((byte)52);
        gPPrint.appendByte((byte)rowBytes);
        gPPrint.appendByte((byte)rows);

        byte black = (byte)0xF0;
        byte white = (byte)0x0F;

        // f flips at rows 0, 4, 8 and so on. Rows 0–3 use 0xF0, rows 4–7 use 0x0F, and the pattern
        // repeats, giving 4-row bands across 44 bytes (352 dots) in each row.
        int f = 0;
        for(r = 0; r < rows; ++r) // Rows - 50
        {
            if((r%4)==0)
            {
                f = f ^ 1;
            }

            for(c = 0; c < rowBytes; ++c)
            {
                if(f != 0) {
                    gPPrint.appendByte(black);
                } else
                    gPPrint.appendByte(white);
            }
        }
        gPPrint.appendByte((byte)10);
        return gPPrint;
    }

    public String getName() {
        return "WOOSIM";
    }
    /**
     * Both flags are true, so one object handles both printing and swipe commands.
     */
    public boolean isPrinter() { return true; }
    public boolean isSwiper() { return true; }
}
