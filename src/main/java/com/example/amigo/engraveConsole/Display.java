/*
 * Renders a byte string as a fixed grid of character cells into an off-screen bitmap and hands
 * that bitmap to an ImageView. The constructor only stores the grid size, the view and the symbol
 * bitmaps. The first Refresh that finds the view with a nonzero size calls Init, which derives the
 * cell geometry from that size and allocates the bitmap and paints. Each Refresh then picks a
 * colour scheme, paints every cell's paper, and draws one byte per cell in row-major order, either
 * as a font glyph or as a tinted symbol bitmap. The last non-null input is cached, so a later
 * Refresh with null can repaint it, for example in another colour scheme.
 */
package com.example.amigo.engraveConsole;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.ImageView;

import java.nio.charset.Charset;

public class Display {
    private Canvas canvas;
    /**
     * Grid size in cells, plus the current scheme's ink and paper colours; imageWidth and
     * imageHeight are reread from the view on every Refresh.
     */
    private int textRows, textColumns, textColorInk, textColorPaper, imageWidth, imageHeight;
    /**
     * Layout in pixels, set by Init: the outer margin, the gaps between cells, the cell size, and
     * how far the text baseline sits above a cell's bottom edge.
     */
    private float textOverLine, displayBound;
    private float textCellWidth, textCellXSpacing, textCellHeight, textCellYSpacing;
    private Bitmap[] bitmapSymbols;
    private Paint paintTextBackground, paintBaseText, paintBitmap;
    private ImageView imageView;
    private int colorBackground;
    private float pixelDensity;
    /**
     * Last non-null input given to Refresh; a null argument repaints this instead.
     */
    private byte[] cacheString = null;
    /**
     * Stays null until the first Refresh that sees a sized view; a null bitmap is what triggers
     * Init, so the geometry is computed only once.
     */
    private Bitmap bitmap = null;

    private static final char[] arrowsUnicodes = { '\u2193', '\u2191', '\u2190', '\u2192' } ;
    /**
     * Each row is one scheme of background, paper and ink colours. Refresh indexes it with
     * colorIdx, so colorIdx must be 0 to 13 or the lookup throws.
     */
    private static final int[][] colorSchemes = {
        {
        Color.argb(0xff,0x00,0x86,0x92),    // Background
        Color.argb(0xff,0x00,0x98,0xa6),    // Paper
        Color.argb(0xff,0xff,0xff,0xff)     // Ink
        },

        {
        Color.argb(0xff,0x00,0x90,0x00),    // Background
        Color.argb(0xff,0x00,0x70,0x00),    // Paper
        Color.argb(0xff,0x00,0xff,0x00)     // Ink
        },

        {
        Color.argb(0xff,0x0f,0x23,0xb3),    // Background
        Color.argb(0xff,0x13,0x30,0xe8),    // Paper
        Color.argb(0xff,0xff,0xff,0xff)     // Ink
        },

        {
        Color.argb(0xff,0x54,0xa0,0xba),    // Background
        Color.argb(0xff,0x7d,0xb7,0xcb),    // Paper
        Color.argb(0xff,0x00,0x00,0x00)     // Ink
        },

        {
        Color.argb(0xff,0x00,0x98,0xa6),    // Background
        Color.argb(0xff,0x00,0x98,0xa6),    // Paper
        Color.argb(0xff,0xff,0xff,0xff)     // Ink
        },

        {
        Color.argb(0xff,0x00,0x70,0x00),    // Background
        Color.argb(0xff,0x00,0x70,0x00),    // Paper
        Color.argb(0xff,0x00,0xff,0x00)     // Ink
        },

        {
        Color.argb(0xff,0x13,0x30,0xe8),    // Background
        Color.argb(0xff,0x13,0x30,0xe8),    // Paper
        Color.argb(0xff,0xff,0xff,0xff)     // Ink
        },

        {
        Color.argb(0xff,0x7d,0xb7,0xcb),    // Background
        Color.argb(0xff,0x7d,0xb7,0xcb),    // Paper
        Color.argb(0xff,0x00,0x00,0x00)     // Ink
        },

        {
        Color.argb(0xff,0xe4,0x99,0x37),    // Background
        Color.argb(0xff,0xe4,0x99,0x37),    // Paper
        Color.argb(0xff,0x00,0x00,0x00)     // Ink
        },

        {
        Color.argb(0xff,0x00,0x00,0x00),    // Background
        Color.argb(0xff,0x00,0x00,0x00),    // Paper
        Color.argb(0xff,0x00,0xff,0x00)     // Ink
        },

        {
        Color.argb(0xff,0x00,0x00,0x00),    // Background
        Color.argb(0xff,0x00,0x00,0x00),    // Paper
        Color.argb(0xff,0xff,0xff,0x00)     // Ink
        },

        {
        Color.argb(0xff,0x00,0x00,0x00),    // Background
        Color.argb(0xff,0x00,0x00,0x00),    // Paper
        Color.argb(0xff,0xff,0xff,0xff)     // Ink
        },

        {
        Color.argb(0xff,0xd6,0xd6,0xd6),    // Background
        Color.argb(0xff,0xd6,0xd6,0xd6),    // Paper
        Color.argb(0xff,0x00,0x00,0x00)     // Ink
        },

        {
        Color.argb(0xff,0xf4,0xf4,0xf4),    // Background
        Color.argb(0xff,0xf4,0xf4,0xf4),    // Paper
        Color.argb(0xff,0x00,0x00,0x00)     // Ink
        },
    };

    /**
     * Stores settings only, because layout needs the view's size and Refresh reads that later.
     * bitmapSymbols entries 0 to 3 serve byte codes 188 to 191.
     */
    public Display(Bitmap[] bitmapSymbols, ImageView imageView, float pixelDensity, int textColumns, int textRows)
    {
        this.pixelDensity = pixelDensity;
        this.textRows = textRows;
        this.textColumns = textColumns;
        this.imageView = imageView;
        paintTextBackground = new Paint();
        this.bitmapSymbols = bitmapSymbols;
    }


    /**
     * Derives all cell geometry from the view size. The pitch, the width per column, sets both the
     * margin and the gaps, so vertical gaps also follow the width. Example: width 200 and 20
     * columns give pitch 10, margin 2, gaps 1.5 and cell width (200 - 4 - 1.5*19) / 20 = 8.375.
     */
    private void Init()
    {
        float pitch = (float)imageWidth / (float)textColumns;
        displayBound = pitch * 0.2f;
        textCellXSpacing = pitch * 0.15f ;
        textCellYSpacing = pitch * 0.15f ;
        textCellWidth  = ((float)imageWidth - displayBound * 2.0f - textCellXSpacing * (float)(textColumns-1)) / (float)textColumns;

        textCellHeight = ((float)imageHeight - displayBound * 2.0f - textCellYSpacing * (float)(textRows-1)) / (float)textRows;
        textOverLine = textCellHeight * 0.15f;

        bitmap = Bitmap.createBitmap(imageWidth,imageHeight,Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paintBaseText = new Paint();
        paintBaseText.setAntiAlias(true);
        // Font size equals the cell height so a glyph fills its cell, and monospace keeps glyph
        // widths even.
        paintBaseText.setTextSize(textCellHeight);
        paintBaseText.setTypeface(Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL));
        paintBitmap = new Paint();
        paintBitmap.setAntiAlias(true);
    }

    /**
     * Repaints the whole bitmap, and returns without drawing while there is no input yet or the
     * view has not been laid out.
     */
    public void Refresh(int colorIdx, byte[] inputString)
    {
        if (inputString==null)
            inputString = cacheString;
        else
            cacheString = inputString;

        if (inputString==null)
            return;

        imageWidth  = imageView.getWidth();
        imageHeight = imageView.getHeight();

        if ((imageWidth==0) || (imageHeight==0))
            return;

        // Runs once, so later size changes of the view do not redo the layout.
        if (bitmap==null)
            Init();

        colorBackground = colorSchemes[colorIdx][0];
        textColorPaper  = colorSchemes[colorIdx][1];
        textColorInk    = colorSchemes[colorIdx][2];
        paintTextBackground.setColor(textColorPaper);
        paintBaseText.setColor(textColorInk);

        // Scales the red, green and blue channels by the ink colour, so white symbol pixels come
        // out in the ink colour. With ink 0x00ff00 the scale is 0, 1, 0 and white turns green.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setScale(
                (float)((textColorInk >> 16) & 0xFF)/255,
                (float)((textColorInk >> 8) & 0xFF)/255,
                (float)(textColorInk & 0xFF)/255,
                1);
        paintBitmap.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        // Fills the margins and gaps with the background colour before the cells are drawn over
        // it.
        canvas.drawColor(colorBackground);

        float tempX, tempY;
        int textPos=0;
        char tempChar[] = new char[1];
        Rect textBounds = new Rect();

        // First pass paints every cell's paper, including cells the input will not reach.
        for (int i=0; i < textRows; i++)
            for (int j=0; j < textColumns; j++)
            {
                tempX = displayBound + (textCellXSpacing + textCellWidth) * j;
                tempY = displayBound + (textCellYSpacing + textCellHeight) * i;
                canvas.drawRect(tempX,tempY,tempX + textCellWidth , tempY + textCellHeight, paintTextBackground);
            }

        // Second pass consumes one byte per cell, left to right and then top to bottom. Once the
        // input runs out, the remaining cells keep only their paper, and bytes beyond rows times
        // columns are never drawn.
        for (int i=0; i < textRows; i++)
            for (int j=0; j < textColumns; j++)
            {
                if (textPos >= inputString.length)
                    continue;

                int tempCode;

                tempCode = inputString[textPos];
                // Java bytes are signed, so masking maps them to 0 to 255; byte 0xBC reads as -68
                // and becomes 188.
                tempCode &= 0x00FF;

                // Codes 188..191 are drawn from the symbol bitmaps instead of the font
                if ((tempCode >=188) && (tempCode <=191))
                {
                    tempCode -= 188;

                    tempX = displayBound + (textCellXSpacing + textCellWidth) * j;
                    tempY = displayBound + (textCellYSpacing + textCellHeight) * i;

                    // Adding 0.5 before truncating rounds each edge to the nearest pixel.
                    Rect drawRect = new Rect(
                            (int)(((double)tempX+0.5)),
                            (int)(((double)tempY+0.5)),
                            (int)((double)(tempX + textCellWidth)+0.5),
                            (int)( (double)(tempY + textCellHeight)+0.5 ));

                    // A code with no matching symbol bitmap leaves its cell blank but still uses
                    // up its byte.
                    if (tempCode < bitmapSymbols.length)
                        canvas.drawBitmap(bitmapSymbols[tempCode],null,drawRect,paintBitmap);
                }
                else
                {
                    // Other bytes are decoded as single Windows-1251 characters; that code page
                    // uses one byte per character, so each byte yields exactly one char.
                    Charset charset = Charset.forName("Windows-1251");
                    String tempString = new String(inputString,textPos,1,charset);
                    tempChar[0] = tempString.charAt(0);
                    paintBaseText.getTextBounds(tempChar,0,1,textBounds);
                    // Centres the glyph by subtracting the middle of its measured bounds and
                    // adding half the cell width. With the cell at x = 2, width 8.375 and bounds 1
                    // to 7, x = 2 - 4 + 4.1875 = 2.1875.
                    tempX = displayBound + (textCellXSpacing + textCellWidth) * j  - (float)(textBounds.right + textBounds.left)/2.0f + textCellWidth / 2.0f ;
                    // The baseline sits textOverLine above the cell's bottom edge, which leaves
                    // room below it for descenders.
                    tempY = displayBound + (textCellYSpacing + textCellHeight) * i + textCellHeight - textOverLine;
                    canvas.drawText(tempChar,0,1,tempX,tempY,paintBaseText);
                }

                textPos++;
            }

        // The same bitmap object is handed over on every call.
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Writes a warning-level log line under the BLE01 tag.
     */
    private void debugMessage(String message)
    {
        String TAG = "BLE01";
        Log.w(TAG,"DisplayClass: " + message);
    }
}
