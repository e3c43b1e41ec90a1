/*
 * Turns arrays of 16-bit PCM samples into other byte forms: one mu-law byte per sample, a
 * zlib-deflated copy of a byte array, the samples as bytes in a chosen byte order, or a mono
 * 16-bit 8000 Hz WAV file. Pcm2Ulaw and short2byte are instance methods, and compress is static.
 * The inner SaveFile class is not static, so it needs an enclosing File_encoder instance. Its wav
 * method gets its sample bytes from that instance's short2byte in little-endian order, then writes
 * a 44-byte RIFF header through its own little-endian helpers, followed by those bytes.
 */
package itri.org.recoder;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Deflater;


public class File_encoder {
	/**
	 * bit byte order big or little
	 */
	public final static int LITTLE_ENDIAN=4001;
	public final static int BIG_ENDIAN=4002;
	/**
	 * audio file types
	 */
	public final static int TYPE_PCM=3001;
	public final static int TYPE_WAV=3002;
	public final static int TYPE_ULAW=3003;
	public final static int TYPE_FLAC=3004;
	
    /**
     * Encodes the first length samples into one byte each and overwrites those entries of the
     * caller's sample array with their biased magnitudes. length must not exceed sample.length.
     */
    public byte[] Pcm2Ulaw (short [] sample , int length,  short SampleSize)
    {
        int i, sign;
        // Each entry is the index of the highest set bit of its index, so 2–3 give 1, 4–7 give 2
        // and 128–255 give 7, while 0 and 1 give 0; the loop uses this as the segment exponent.
        short [] exp_lut=new short[256];
        {
        exp_lut[2]=1;    exp_lut[3]=1;
        exp_lut[4]=2;    exp_lut[5]=2;     exp_lut[6]=2;    exp_lut[7]=2;
        exp_lut[8]=3;   exp_lut[9]=3;    exp_lut[10]=3;   exp_lut[11]=3;
        exp_lut[12]=3;   exp_lut[13]=3;   exp_lut[14]=3;   exp_lut[15]=3;
        exp_lut[16]=4;   exp_lut[17]=4;   exp_lut[18]=4;   exp_lut[19]=4;
        exp_lut[20]=4;   exp_lut[21]=4;   exp_lut[22]=4;   exp_lut[23]=4;
        exp_lut[24]=4;   exp_lut[25]=4;   exp_lut[26]=4;   exp_lut[27]=4;
        exp_lut[28]=4;   exp_lut[29]=4;   exp_lut[30]=4;   exp_lut[31]=4;
        exp_lut[32]=5;   exp_lut[33]=5;   exp_lut[34]=5;   exp_lut[35]=5;
        exp_lut[36]=5;   exp_lut[37]=5;   exp_lut[38]=5;   exp_lut[39]=5;
        exp_lut[40]=5;   exp_lut[41]=5;   exp_lut[42]=5;   exp_lut[43]=5;
        exp_lut[44]=5;   exp_lut[45]=5;   exp_lut[46]=5;   exp_lut[47]=5;
        exp_lut[48]=5;   exp_lut[49]=5;   exp_lut[50]=5;   exp_lut[51]=5;
        exp_lut[52]=5;   exp_lut[53]=5;   exp_lut[54]=5;   exp_lut[55]=5;
        exp_lut[56]=5;   exp_lut[57]=5;   exp_lut[58]=5;   exp_lut[59]=5;
        exp_lut[60]=5;   exp_lut[61]=5;   exp_lut[62]=5;   exp_lut[63]=5;
        exp_lut[64]=6;   exp_lut[65]=6;   exp_lut[66]=6;   exp_lut[67]=6;
        exp_lut[68]=6;   exp_lut[69]=6;   exp_lut[70]=6;   exp_lut[71]=6;
        exp_lut[72]=6;   exp_lut[73]=6;   exp_lut[74]=6;   exp_lut[75]=6;
        exp_lut[76]=6;   exp_lut[77]=6;   exp_lut[78]=6;   exp_lut[79]=6;
        exp_lut[80]=6;   exp_lut[81]=6;   exp_lut[82]=6;   exp_lut[83]=6;
        exp_lut[84]=6;   exp_lut[85]=6;   exp_lut[86]=6;   exp_lut[87]=6;
        exp_lut[88]=6;   exp_lut[89]=6;   exp_lut[90]=6;   exp_lut[91]=6;
        exp_lut[92]=6;   exp_lut[93]=6;   exp_lut[94]=6;   exp_lut[95]=6;
        exp_lut[96]=6;   exp_lut[97]=6;   exp_lut[98]=6;   exp_lut[99]=6;
        exp_lut[100]=6;    exp_lut[101]=6;    exp_lut[102]=6;    exp_lut[103]=6;
        exp_lut[104]=6;    exp_lut[105]=6;    exp_lut[106]=6;    exp_lut[107]=6;
        exp_lut[108]=6;    exp_lut[109]=6;    exp_lut[110]=6;    exp_lut[111]=6;
        exp_lut[112]=6;    exp_lut[113]=6;    exp_lut[114]=6;    exp_lut[115]=6;
        exp_lut[116]=6;    exp_lut[117]=6;    exp_lut[118]=6;    exp_lut[119]=6;
        exp_lut[120]=6;    exp_lut[121]=6;    exp_lut[122]=6;    exp_lut[123]=6;
        exp_lut[124]=6;    exp_lut[125]=6;    exp_lut[126]=6;    exp_lut[127]=6;
        exp_lut[128]=7;    exp_lut[129]=7;    exp_lut[130]=7;    exp_lut[131]=7;
        exp_lut[132]=7;    exp_lut[133]=7;    exp_lut[134]=7;    exp_lut[135]=7;
        exp_lut[136]=7;    exp_lut[137]=7;    exp_lut[138]=7;    exp_lut[139]=7;
        exp_lut[140]=7;    exp_lut[141]=7;    exp_lut[142]=7;    exp_lut[143]=7;
        exp_lut[144]=7;    exp_lut[145]=7;    exp_lut[146]=7;    exp_lut[147]=7;
        exp_lut[148]=7;    exp_lut[149]=7;    exp_lut[150]=7;    exp_lut[151]=7;
        exp_lut[152]=7;    exp_lut[153]=7;    exp_lut[154]=7;    exp_lut[155]=7;
        exp_lut[156]=7;    exp_lut[157]=7;    exp_lut[158]=7;    exp_lut[159]=7;
        exp_lut[160]=7;    exp_lut[161]=7;    exp_lut[162]=7;    exp_lut[163]=7;
        exp_lut[164]=7;    exp_lut[165]=7;    exp_lut[166]=7;    exp_lut[167]=7;
        exp_lut[168]=7;    exp_lut[169]=7;    exp_lut[170]=7;    exp_lut[171]=7;
        exp_lut[172]=7;    exp_lut[173]=7;    exp_lut[174]=7;    exp_lut[175]=7;
        exp_lut[176]=7;    exp_lut[177]=7;    exp_lut[178]=7;    exp_lut[179]=7;
        exp_lut[180]=7;    exp_lut[181]=7;    exp_lut[182]=7;    exp_lut[183]=7;
        exp_lut[184]=7;    exp_lut[185]=7;    exp_lut[186]=7;    exp_lut[187]=7;
        exp_lut[188]=7;    exp_lut[189]=7;    exp_lut[190]=7;    exp_lut[191]=7;
        exp_lut[192]=7;    exp_lut[193]=7;    exp_lut[194]=7;    exp_lut[195]=7;
        exp_lut[196]=7;    exp_lut[197]=7;    exp_lut[198]=7;    exp_lut[199]=7;
        exp_lut[200]=7;    exp_lut[201]=7;    exp_lut[202]=7;    exp_lut[203]=7;
        exp_lut[204]=7;    exp_lut[205]=7;    exp_lut[206]=7;    exp_lut[207]=7;
        exp_lut[208]=7;    exp_lut[209]=7;    exp_lut[210]=7;    exp_lut[211]=7;
        exp_lut[212]=7;    exp_lut[213]=7;    exp_lut[214]=7;    exp_lut[215]=7;
        exp_lut[216]=7;    exp_lut[217]=7;    exp_lut[218]=7;    exp_lut[219]=7;
        exp_lut[220]=7;    exp_lut[221]=7;    exp_lut[222]=7;    exp_lut[223]=7;
        exp_lut[224]=7;    exp_lut[225]=7;    exp_lut[226]=7;    exp_lut[227]=7;
        exp_lut[228]=7;    exp_lut[229]=7;    exp_lut[230]=7;    exp_lut[231]=7;
        exp_lut[232]=7;    exp_lut[233]=7;    exp_lut[234]=7;    exp_lut[235]=7;
        exp_lut[236]=7;    exp_lut[237]=7;    exp_lut[238]=7;    exp_lut[239]=7;
        exp_lut[240]=7;    exp_lut[241]=7;    exp_lut[242]=7;    exp_lut[243]=7;
        exp_lut[244]=7;    exp_lut[245]=7;    exp_lut[246]=7;    exp_lut[247]=7;
        exp_lut[248]=7;    exp_lut[249]=7;    exp_lut[250]=7;    exp_lut[251]=7;
        exp_lut[252]=7;    exp_lut[253]=7;    exp_lut[254]=7;    exp_lut[255]=7;
        }
        final short BIAS=0x84;
        final short CLIP=32635;
        	short exp,  mantissa, zeroTrans;
            byte [] ulawbyte=new byte[length]; 
            byte byteval; 
        // A size outside 13–16 is treated as 16, which keeps shift between 0 and 3.
        if( SampleSize<13 ||  SampleSize>16)
        	SampleSize=16;
        // scale bias and clip down for sample sizes below 16 bit
        short shift=(short)(16-SampleSize);
      	// Example: SampleSize 14 gives shift 2, bias 0x84>>2 = 33 and clip 32635>>2 = 8158.
      	short bias=(short)(BIAS>>shift);
      	short clip=(short)(CLIP>>shift);
        
	            for (i = 0; i < length; i++) {
	                // The arithmetic shift moves bit 15 to bit 7, so any negative sample gives
	                // sign 0x80, for example -1, and any other sample gives 0.
	                sign = (short) ((sample[i] >> 8) & 0x80);
	                // -32768 has no short negation, so it becomes 32767 and is clipped below.
	                if (sign != 0)
	                    sample[i] = (short) Math.min(-sample[i], Short.MAX_VALUE);
	                // For 16-bit input, clipping at 32635 keeps the magnitude plus the bias of 132
	                // at 32767 at most, so the short addition below cannot overflow.
	                if (sample[i] > clip /*32635*/)
	                    sample[i] = clip /*32635*/;
	                sample[i] += bias/*0x84*/;
	                // With shift 0, bits 7–14 of the biased value choose the exponent. Example:
	                // sample 1000 gives 1132, 1132>>7 = 8 and exp 3, then mantissa (1132>>6)&0x0F
	                // = 1, zeroTrans 0x31 and output byte ~0x31 = 0xCE.
	                exp = exp_lut[(sample[i] >> (7 - shift)) & 0xFF];
	                mantissa = (short) ((sample[i] >> (exp + 3 - shift)) & 0x0F);
	                zeroTrans = (short) ((exp << 4) | mantissa );
	                // The int complement is cut to its low 8 bits by the byte cast, so the sign,
	                // exponent and mantissa bits are all inverted in the result.
	                byteval = (byte) ~(zeroTrans | sign );
	                ulawbyte[i] = byteval;
	                // Only a code of 0xFF before inversion, the largest negative segment and
	                // mantissa, yields 0. That byte is stored as 0x02 instead, so the output never
	                // holds a zero byte.
	                if (ulawbyte[i] == 0)
	                    ulawbyte[i] = 0x2;
	                else
	                	ulawbyte[i] = byteval;
	           }
            return ulawbyte; 
    }

	 /**
	  * Returns the zlib stream of data from a default Deflater. Even empty input gives a short
	  * non-empty stream, and null data throws a NullPointerException.
	  */
	 public static byte[] compress(byte[] data) { 
    	   try { 
    		    Deflater compresser = new Deflater(); 
    		    compresser.setInput(data); 
    		    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length); 
    		    // finish() must come before the loop, or finished() never turns true and the loop
    		    // does not end.
    		    compresser.finish(); 
    		    byte[] buf = new byte[1024]; 
    		    while (!compresser.finished()) { 
    		      // Each pass drains at most 1024 compressed bytes into the stream.
    		      int count = compresser.deflate(buf); 
    		      bos.write(buf, 0, count); 
    		    } 
    		    // end() frees the Deflater's native memory, so it must not be used afterwards.
    		    compresser.end(); 
    		    bos.close(); 
    		    byte[] compressdata = bos.toByteArray(); 
    		    // Both sizes are logged at error level on every call.
    		    Log.e("devtag","Original: " + data.length); 
    		    Log.e("devtag","Compressed: " + compressdata.length); 
    		    return compressdata; 
    		  } 
    		  catch (IOException e) { 
    			  e.printStackTrace(); 
    		  } 
    		  // Reached only when the IOException declared by close() is caught, in which case
    		  // null is returned.
    		  return null; 

    		} 
    /***
     *interleaving short to bytes in the given byte order
     *LITTLE_ENDIAN
     *BIG_ENDIAN (any other value)
     *  
     */
       public byte[] short2byte(short[]buffers ,int endian){
    	  // Allocates two bytes per sample. Example: 0x1234 becomes 34 12 in little-endian order
    	  // and 12 34 otherwise.
    	  ByteBuffer rawDataBytes=ByteBuffer.allocate(buffers.length*2);
    	  if (endian==File_encoder.LITTLE_ENDIAN)
    		  rawDataBytes.order(ByteOrder.LITTLE_ENDIAN);
    	  else 
    		  rawDataBytes.order(ByteOrder.BIG_ENDIAN);
    	// putShort moves the position forward, and array() then returns the whole backing array.
    	for (short s : buffers){
   		 		rawDataBytes.putShort(s);
   		 			}
    	return rawDataBytes.array();
       }
      
   
	/**
	 * Create it from an encoder instance, as encoder.new SaveFile(), because wav calls the
	 * enclosing short2byte.
	 */
	public class SaveFile  {
	    
	    /** 
	     * 
	     * Exports the PCM-audio from a short-array to a wavefile (mono, 16 bit, 8000 Hz sampling rate)
	     * @param short[]buffers : original signal   
	     * @param fileName : saving filepath  
	     * 
	     * @throws IOException
	     */

	    public void wav(short[]buffers ,String fileName) throws IOException {
	            // rawData holds two little-endian bytes per sample, buffers.length*2 bytes in all.
	            byte[] rawData = short2byte(buffers, File_encoder.LITTLE_ENDIAN);
	            DataOutputStream output = null;
	            try {
	                // FileOutputStream creates the file at fileName or truncates an existing one.
	                output = new DataOutputStream(new FileOutputStream(fileName));
	                // WAVE header
	                writeString(output, "RIFF"); // chunk id
	                // The 36 counts the header bytes after the first 8. Example: 8000 samples give
	                // 16000 data bytes, a chunk size of 16036 and a 16044-byte file.
	                writeInt(output, 36 + rawData.length); // chunk size
	                writeString(output, "WAVE"); // format
	                writeString(output, "fmt "); // subchunk 1 id
	                writeInt(output, 16); // subchunk 1 size
	                writeShort(output, (short) 1); // audio format (1 = PCM)
	                writeShort(output, (short) 1); // number of channels
	                // Byte rate must equal sample rate × channels × 2 and block align must equal
	                // channels × 2, so all four values have to change together.
	                writeInt(output, 8000); // sample rate
	                writeInt(output, 16000); // byte rate
	                writeShort(output, (short) 2); // block align
	                writeShort(output, (short) 16); // bits per sample
	                writeString(output, "data"); // subchunk 2 id
	                writeInt(output, rawData.length); // subchunk 2 size
	                // Audio data, written little endian
	                short[] shorts = new short[rawData.length / 2];
	                // The bytes are decoded as little-endian shorts and encoded again the same
	                // way, so the bytes written match rawData byte for byte.
	                ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN) .asShortBuffer().get(shorts);
	                ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2).order(ByteOrder.LITTLE_ENDIAN);
	                for (short s : shorts) {
	                    bytes.putShort(s);
	                }

	                output.write(bytes.array());
	            } finally {
	                // close() runs even after a failed write, which can leave a partly written
	                // file on disk.
	                if (output != null) {
	                    output.close();
	                }
	            }
	        }
	    
	    
	    /**
	     * Writes the proper 32-bit integer in Little Endian format
	     * to the DataOutputStream
	     *
	     * @param output
	     * @param value
	     * @throws IOException
	     */
	    private void writeInt(final DataOutputStream output, final int value) throws IOException {
	        // write(int) keeps only the low 8 bits, so each shift emits the next byte, least
	        // significant first. Example: 16036 = 0x3EA4 gives A4 3E 00 00.
	        output.write(value >> 0);
	        output.write(value >> 8);
	        output.write(value >> 16);
	        output.write(value >> 24);
	    }

	    /**
	     * Writes the proper 16-bit integer in Little Endian format
	     * to the DataOutputStream
	     *
	     * @param output
	     * @param value
	     * @throws IOException
	     */
	    private void writeShort(final DataOutputStream output, final short value) throws IOException {
	        // The short is widened to int, but only the low 8 bits of each shift are written, so
	        // sign extension does not matter.
	        output.write(value >> 0);
	        output.write(value >> 8);
	    }

	    /**
	     * Writes a string to the DataOutputStream(same result as writeBytes of
	     * DataOutputStream)
	     *
	     * @param output
	     * @param value
	     * @throws IOException
	     */
	    private void writeString(final DataOutputStream output, final String value) throws IOException {
	        // Only the low byte of each char is written, which keeps the ASCII chunk tags to one
	        // byte per character.
	        for (int i = 0; i < value.length(); i++) {
	            output.write(value.charAt(i));
	        }
	    }

	}
}
