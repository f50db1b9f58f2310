/*
 * Loads sprite metadata and sprite sheets, then draws single frames of them on a Canvas.
 * readGraphicsTable parses a chunked binary config into imageTable, one property array per image
 * ID. loadImages then decodes each entry's drawable, derives the frame size and cuts the sheet
 * into separate frame bitmaps stored in images. drawImage reads both tables to place a frame by
 * anchor and offset. Both tables are static and start null, so the calls must run in that order;
 * any getter or draw before readGraphicsTable throws a NullPointerException.
 */
package com.hg.infecct.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import com.hg.infecct.Main;
import com.hg.infecct.R;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Gfx
{
    /** The width of a single frame. */
    public static final int IMAGE_PROPERTY_WIDTH = 0;
    /** The height of a single frame. */
    public static final int IMAGE_PROPERTY_HEIGHT = 1;
    /** The number of parts horizontally over the whole sheet. */
    public static final int IMAGE_PROPERTY_FRAMES_X = 2;
    /** The number of parts vertically over the whole sheet. */
    public static final int IMAGE_PROPERTY_FRAMES_Y = 3;

    /**
     * Index of the alignment bits (HCENTER, RIGHT, VCENTER, BOTTOM and the like) that drawImage
     * uses when its caller passes an anchor of 0.
     */
    public static final int IMAGE_PROPERTY_ANCHOR = 4;
    /** The horizontal offset in pixels. */
    public static final int IMAGE_PROPERTY_OFFSET_X = 5;
    /** The vertical offset in pixels. */
    public static final int IMAGE_PROPERTY_OFFSET_Y = 6;

    /**
     * Index of a 16-bit value that readGraphicsTable builds from two bytes, the first of them
     * signed.
     */
    public static final int IMAGE_PROPERTY_FLAGS = 7;

    /**
     * Index of the group mask, read as a signed short from the config file.
     */
    public static final int IMAGE_PROPERTY_GROUPS = 8;

    /**
     * Index of a property that readGraphicsTable leaves at zero.
     */
    public static final int IMAGE_PROPERTY_REQUESTED = 9;

    /**
     * Index of a property that readGraphicsTable leaves at zero.
     */
    public static final int IMAGE_PROPERTY_PARENT = 10;

    /**
     * Index of a property that readGraphicsTable leaves at zero.
     */
    public static final int IMAGE_PROPERTY_COLORIZER_PROC = 11;
    /** Drawable resource ID of the image. */
    private static final int IMAGE_PROPERTY_RESOURCE_ID = 12;

    /** Amount of properties. */
    private static final int IMAGE_PROPERTY_COUNT = 13;

    /** Align Horizontally to the Center. */
    public static final int HCENTER = 1;
    /** Align Vertically to the middle. */
    public static final int VCENTER = 2;
    /** Align to the image's left-hand side. */
    public static final int LEFT = 4;
    /** Align to the image's right-hand side. */
    public static final int RIGHT = 8;
    /** Align to the image's top. */
    public static final int TOP = 16;
    /** Align to the image's bottom. */
    public static final int BOTTOM = 32;

    /**
     * drawImage never tests this bit, so a BASELINE anchor gets no vertical shift, the same as
     * TOP.
     */
    public static final int BASELINE = 64;

    /**
     * Chunk identifier of the image table in the graphics config file.
     * */
    public static final int GT_CHUNK_IMAGE_TABLE = 18772;

    public static int canvasWidth;
    public static int canvasHeight;

    /**
     * Image Table indexed by ImageID holding the properties of every image.
     */
    private static int[][] imageTable = null;

    /**
     * Frame bitmaps per image ID, each array in row-major frame order; an entry stays null until
     * loadImages has cut that image.
     */
    private static Bitmap[][] images = null;

    /**
     * Read the image table found in the Config File
     *
     * @param resID raw resource ID of the config file
     */
    public static void readGraphicsTable( int resID )
    {
        InputStream is = Main.instance.getResources().openRawResource( resID );
       
        // Density scales the pixel offsets read below; for example, a density of 2.0 turns an
        // offset of 5 into 10.
        DisplayMetrics m = Main.instance.getResources().getDisplayMetrics();
        
        if( null == is )
        {
            Log.w( "Gfx", new StringBuffer().append( "Config file not found: " ).append( resID ).toString() );
        }
        else
        {
            try
            {
                DataInputStream dis = new DataInputStream( is );
                // skip the header
                dis.readShort();
                // The file header is two shorts, which are read and discarded; chunks follow, each
                // a short ID and then a short size.
                dis.readShort();
                while( true )
                {
                    // Chunk IDs are signed shorts, and an ID of -1 ends the loop. If the stream
                    // ends before that marker, readShort throws EOFException, which the catch
                    // below logs.
                    int currentChunk = dis.readShort();

                    if( currentChunk == -1 )
                    {
                        break;
                    }

                    // length of the current chunk
                    int chunkSize = dis.readShort();

                    switch( currentChunk )
                    {
                        case Gfx.GT_CHUNK_IMAGE_TABLE:

                            // read image count
                            int imageCount = dis.readShort();

                            // Both arrays are sized from the count, and they replace any earlier
                            // tables. Entries marked empty stay null in both arrays, so every
                            // caller must null-check them.
                            imageTable = new int[ imageCount ][];
                            images = new Bitmap[ imageCount ][];

                            for( int i = 0; i < imageCount; i++ )
                            {
                                // Each non-empty entry is 14 bytes: flags (2), frame grid (1),
                                // anchor (1), offset X (2), offset Y (2), groups (2) and resource
                                // ID (4). A first byte of 0xFF reads as -1 and marks an empty
                                // entry that has no further bytes.
                                short flagsHigh = dis.readByte();

                                // -1 marks an empty entry
                                if( flagsHigh != -1 )
                                {
                                    imageTable[ i ] = new int[ IMAGE_PROPERTY_COUNT ];

                                    // The high byte moves into bits 8 to 15; for example, 0x12
                                    // becomes 0x1200, and ORing in a low byte of 0x34 gives
                                    // 0x1234. The cast to short makes any value with the top bit
                                    // set negative.
                                    flagsHigh <<= 8;

                                    // combine both flag bytes
                                    short flagsLow = ( short )dis.readUnsignedByte();

                                    imageTable[ i ][ IMAGE_PROPERTY_FLAGS ] = ( short )( flagsHigh | flagsLow );

                                    // read number of cols × rows
                                    short dimensions = dis.readByte();
                                    // The high nibble holds the number of columns and the low
                                    // nibble the number of rows; for example, 0x32 gives 3 columns
                                    // and 2 rows. The & 0x0F mask removes the sign extension from
                                    // readByte.
                                    imageTable[ i ][ IMAGE_PROPERTY_FRAMES_X ] = ( short )( ( dimensions >> 4 ) & 0x0F );
                                    imageTable[ i ][ IMAGE_PROPERTY_FRAMES_Y ] = ( short )( ( dimensions >> 0 ) & 0x0F );

                                    // read anchor
                                    imageTable[ i ][ IMAGE_PROPERTY_ANCHOR ] = dis.readByte();
                                    imageTable[ i ][ IMAGE_PROPERTY_OFFSET_X ] = dis.readShort();
                                    imageTable[ i ][ IMAGE_PROPERTY_OFFSET_Y ] = dis.readShort();

                                    // read groups & ResID
                                    imageTable[ i ][ IMAGE_PROPERTY_GROUPS ] = dis.readShort();
                                    // For table positions 0 to 5, the switch below replaces this
                                    // stored value.
                                    imageTable[ i ][ IMAGE_PROPERTY_RESOURCE_ID ] = dis.readInt();
                                    
                                    // A compound multiply by a float truncates toward zero; for
                                    // example, 3 at density 1.5 gives 4.5, which is stored as 4.
                                    imageTable[i][IMAGE_PROPERTY_OFFSET_X] *= m.density;
                                    imageTable[i][IMAGE_PROPERTY_OFFSET_Y] *= m.density;
                                    
                                    // For positions 0 to 5 the drawable is chosen by position in
                                    // the table, not by the ID read from the file. Higher
                                    // positions keep the file's ID and log a warning.
                                    switch (i) 
                                    {
                                    	case 0:

                                    		imageTable[i][IMAGE_PROPERTY_RESOURCE_ID] = R.drawable.stone_end_fx;
                                    		break;
                                    		
                                    	case 1:

                                    		imageTable[i][IMAGE_PROPERTY_RESOURCE_ID] = R.drawable.stone_end_fx_02;
                                    		break;
                                    		    
                                    	case 2:

                                    		imageTable[i][IMAGE_PROPERTY_RESOURCE_ID] = R.drawable.stone_end_fx_03;
	                                		break;
                                    		
                                    	
                                    	case 3:

                                    		imageTable[i][IMAGE_PROPERTY_RESOURCE_ID] = R.drawable.rank_tiles_01;
                                    		break;
                                    		
                                    	case 4:

                                    		imageTable[i][IMAGE_PROPERTY_RESOURCE_ID] = R.drawable.selector;
                                    		
                                    		// At densities of 0.75 or lower, the selector is moved
                                    		// 2 more pixels to the left, after density scaling.
                                    		if (m.density <= 0.75f) {
                                    			imageTable[i][IMAGE_PROPERTY_OFFSET_X] -= 2;
                                    		}
                                    		
                                    		break;
                                    		
                                    	case 5:
                                    		imageTable[i][IMAGE_PROPERTY_RESOURCE_ID] = R.drawable.preview_tiles;
                                    		break;                                    		
                                     
                                    	default:
                                    		Log.w("Load Images", "ID: " + i);                                   
                                    }                                    
                                }
                            }
                            break;
                        // Chunks other than the image table are passed over by their declared
                        // size.
                        default:

                            // skip current Chunk
                            dis.skip( chunkSize );
                    }
                }
            }
            catch( Throwable t )
            {
                // Any failure, including a short stream, is only logged. imageTable keeps the
                // entries parsed up to that point, and the rest stay null.
                Log.e( "Gfx", "Gfx.readGraphicsTable()", t );
            }
            finally
            {
                try
                {
                    // The stream is closed whether parsing succeeded or not; errors from close are
                    // swallowed.
                    is.close();
                }
                catch( Throwable t )
                {
                    // ignored
                }
            }
        }
    }

    /**
     * For each non-null table entry, decodes the drawable and sets the frame width and height by
     * dividing the sheet size by the column and row counts. It then copies every frame into its
     * own ARGB_4444 bitmap. For example, a 128×64 sheet with a 4×2 grid gives eight 32×32 frames.
     * The updateLoadingBar argument is not read here.
     */
    public static void loadImages(boolean updateLoadingBar)
    {    	
        try
        {            	
        	int id = 0;
        	
            for( id = 0; id < imageTable.length; id++ )
            {
            	int[] imageEntry = imageTable[id];
            	
                if( null != imageEntry )
                {
                    Bitmap original = BitmapFactory.decodeResource( Main.instance.getResources(), imageTable[id][IMAGE_PROPERTY_RESOURCE_ID] );

                    if( null != original )
                    {
                        // A column or row count of 0 throws ArithmeticException here. The catch at
                        // the end of the method ends the loop, so this image and every later one
                        // stay unloaded.
                        imageEntry[IMAGE_PROPERTY_WIDTH] = ( short )( original.getWidth() / getImageProperty( id, IMAGE_PROPERTY_FRAMES_X ) );
                        imageEntry[IMAGE_PROPERTY_HEIGHT] = ( short )( original.getHeight() / getImageProperty( id, IMAGE_PROPERTY_FRAMES_Y ) );
                                                
                    }

                    int partsX = getImageProperty( id, IMAGE_PROPERTY_FRAMES_X );
                    int partsY = getImageProperty( id, IMAGE_PROPERTY_FRAMES_Y );
                    int imgW = getImageProperty( id, IMAGE_PROPERTY_WIDTH );
                    int imgH = getImageProperty( id, IMAGE_PROPERTY_HEIGHT );
                    int parts = partsX * partsY;

                    // If decoding returned null, the width and height are still 0 from the table,
                    // so the entry is skipped, images[id] stays null and isImageLoaded reports
                    // false.
                    if( imgW == 0 ||  imgH == 0 )
                    {
                        continue;
                    }

                    Rect border = new Rect( 0, 0, imgW, imgH );
                    Rect source = null;
                    images[id] = new Bitmap[parts];

                    // cut the sheet into single frames
                    for( int i = 0; i < parts; i++ )
                    {   
                        images[id][i] = Bitmap.createBitmap( imgW, imgH, Bitmap.Config.ARGB_4444 );                      
                        
                        Canvas g = new Canvas( images[id][i] );                       
                        
                        // Frames are laid out row-major. With 4 columns and 32×32 frames, frame 6
                        // is column 2, row 1, so its source rectangle starts at (64, 32).
                        int frmX = i % partsX * imgW;
                        int frmY = ( i / partsX ) * imgH;

                        source = new Rect( frmX, frmY, frmX + imgW, frmY + imgH );
                        
                        g.drawBitmap( original, source, border, null );                       
                    }

                    // The full sheet is freed once every frame has been drawn into its own bitmap.
                    original.recycle();                    
                }                

            } 
        }
        catch( Exception e )
        {
            // The first exception ends the whole loop; IDs not reached stay null in images.
            Log.e( "Load Images", "error", e );
        }
    }

    public static boolean isImageLoaded( int id )
    {
        return( null != images[id] );
    }

    public static Bitmap getImage( int id )
    {
        return( getImage( id, 0 ) );
    }

    /**
     * Here frm is a flat row-major index, unlike the packed column and row nibbles that drawImage
     * takes.
     */
    public static Bitmap getImage( int id, int frm )
    {
        return( isImageLoaded( id ) ? images[id][frm] : null );
    }

    public static int getImageWidth( int imgID )
    {
        return( imageTable[imgID][IMAGE_PROPERTY_WIDTH] );
    }

    public static int getImageHeight( int imgID )
    {
        return( imageTable[imgID][IMAGE_PROPERTY_HEIGHT] );
    }

    public static int getImageProperty( int imgID, int prop )
    {
        return imageTable[imgID][prop];
    }

    /**
     * The value is cut to 16 bits and sign-extended, so 40000 is stored as -25536.
     */
    public static void setImageProperty( int imgID, int prop, int val )
    {
        imageTable[imgID][prop] = ( short )val;
    }

    /**
     * A packed frame keeps its column in the low nibble and its row in the high nibble; for
     * example, 0x21 means column 1, row 2.
     */
    public static int getFrameIdX( int frame )
    {
        return ( frame >> 0 ) & 0x0F;
    }

    public static int getFrameIdY( int frame )
    {
        return ( frame >> 4 ) & 0x0F;
    }

    public static void drawImage( Canvas g, int posx, int posy, int id, int frm, Paint p )
    {
    	drawImage(g, posx, posy, id, frm, 0, p);
    }
    
    /**
     * Nothing is drawn for id -1, for an unloaded image or for frm -1. The id is masked to its low
     * 16 bits before lookup. An anchor of 0 falls back to the image's stored anchor, and if that
     * is also 0 no alignment shift is applied.
     */
    public static void drawImage( Canvas g, int posx, int posy, int id, int frm, int anchor, Paint p )
    {   
    	if (id != -1) {
            id = id & 0xFFFF;
	        // only draw loaded images
	        if( isImageLoaded( id ) && frm != -1 )
	        {
	            int[] imageTableEntry = imageTable[id];
	
	            // the actual xPos
	            int pX = posx;
	            // the actual yPos
	            int pY = posy;
	
	            // fall back to the image's default anchor
	            if( anchor == 0 )
	            {
	                anchor = imageTableEntry[ IMAGE_PROPERTY_ANCHOR ];
	            }
	
	            int idx = getFrameIdX( frm );
	            int idy = getFrameIdY( frm );
	            int frameX = imageTableEntry[ IMAGE_PROPERTY_FRAMES_X ];
	            int w = imageTableEntry[ IMAGE_PROPERTY_WIDTH ];
	            int h = imageTableEntry[ IMAGE_PROPERTY_HEIGHT ];
	
	            // HCENTER takes precedence over RIGHT, and VCENTER over BOTTOM; LEFT and TOP cause
	            // no shift. For example, a 32-pixel-wide frame with HCENTER at posx 100 starts at
	            // x 84.
	            if( 0 != anchor )
	            {
	                if( ( anchor & Gfx.HCENTER ) != 0 )
	                {
	                    pX -= w >> 1;
	                }
	                else // left/right
	                {
	                    if( ( anchor & Gfx.RIGHT ) != 0 )
	                    {
	                        pX -= w;
	                    }
	                }
	
	                if( ( anchor & Gfx.VCENTER ) != 0 )
	                {
	                    pY -= h >> 1;
	                }
	                else // top/bottom
	                {
	                    if( ( anchor & Gfx.BOTTOM ) != 0 )
	                    {
	                        pY -= h;
	                    }
	                }
	            }
	
	            // The column wraps by the column count but the row does not, so the row must be
	            // below the row count or the array access throws. For example, with 4 columns, frm
	            // 0x21 maps to 1 + 4*2 = 9.
	            int frame = ( idx % frameX ) + frameX * idy;
	
	            // The per-image offsets are added after anchoring and are already scaled by
	            // density.
	            pX += imageTableEntry[ IMAGE_PROPERTY_OFFSET_X ];
	            pY += imageTableEntry[ IMAGE_PROPERTY_OFFSET_Y ];
	            
	            g.drawBitmap( images[id][frame], pX, pY, p );
	        }
    	}
    }   
}
