package com.beldevik.appframework.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCAWriter;

public class BarcodeHelper {
	
	/**
	 * Method to generate a UPC-A (12 digits) barcode image as a bitmap.
	 * 
	 * @param code - the code as String : must follow the UPC-A format.
	 * @param width - the desired image width
	 * @param height - the desired image height
	 * @return Bitmap object of the barcode OR Null if an exception occurs
	 */
	public static Bitmap barcodeImageUPCA(String code, int width, int height) {
		if (code == null) return null;
		
		// Only the input and writer type differ between the three methods; the rendering loop is
		// the same.
		Writer writer = new UPCAWriter();
		
		try {
			// The library may return a matrix wider or taller than requested, but only the
			// requested width by height area is copied. A code that breaks the UPC-A format throws
			// here and ends in a null return.
			BitMatrix bm = writer.encode(code, BarcodeFormat.UPC_A, width, height);
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// Every pixel is set, one at a time, so the cost grows with width times height; a 600
			// by 200 image takes 120000 calls.
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					b.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
				}
			}

			return b;

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception, so callers must treat null as a failed encode as well
		// as a null code.
		return null;
	}
	
	
	/**
	 * Method to generate a EAN 13 digit barcode image as a bitmap.
	 * 
	 * @param code - the code as String : must follow the EAN-13 format.
	 * @param width - the desired image width
	 * @param height - the desired image height
	 * @return Bitmap object of the barcode OR Null if an exception occurs
	 */
	public static Bitmap barcodeImageEAN13(String code, int width, int height) {
		if (code == null) return null;
		
		Writer writer = new EAN13Writer();
		
		try {
			// An input that is not valid EAN-13 throws here and makes the method return null.
			BitMatrix bm = writer.encode(code, BarcodeFormat.EAN_13, width, height);
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					b.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
				}
			}
			
			return b;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Method to generate a CODE128 barcode image as a bitmap.
	 * 
	 * @param code - the code as String : must be encodable as CODE128.
	 * @param width - the desired image width
	 * @param height - the desired image height
	 * @return Bitmap object of the barcode OR Null if an exception occurs
	 */
	public static Bitmap barcodeImageCode128(String code, int width, int height) {
		if (code == null) return null;
		
		Writer writer = new Code128Writer();
		
		try {
			// The requested width acts as a minimum; longer codes can produce a wider matrix, of
			// which only the left part is drawn.
			BitMatrix bm = writer.encode(code, BarcodeFormat.CODE_128, width, height);
			Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					b.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
				}
			}
			
			return b;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}
