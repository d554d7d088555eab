package com.brilalor.faceskin;

/**
 * Java binding for the native face skin engine. Each method is implemented in the faceskin
 * library.
 */
public class FaceSkinEngine
{
	// Load native engine library
	static  
	{   
		// Runs once, when the class is first initialized. If the library cannot be found, an
		// UnsatisfiedLinkError is thrown and no method here can be used.
		System.loadLibrary("faceskin");
	}
 
	/**
	 * Process Face Skin engine
	 * 
	 * @param jYUV422 YUV422 binary data
	 * @param jWidth width of image
	 * @param jHeight height of image
	 * @param jWidthStride width stride of image
	 * @param dScale scale of image
	 * @param dSkinCond condition for the skin temperature
	 * @return result code of the skin engine
	 */
	public native int 		ProcessFaceSkin(byte[] jYUV422, int jWidth, int jHeight, int jWidthStride, double dScale, double dSkinCond);
	
	/**
	 * Get skin color
	 * 
	 * @return skin color value
	 */
	public native int 		GetSkinColor();

	/**
	 * Get pore count
	 * 
	 * @return count of pores
	 */
	public native int 		GetPoreCnt();

	/**
	 * Get pore area
	 * 
	 * @return area of pores
	 */
	public native int 		GetPoreArea();

	/**
	 * Get pore region JPEG data 
	 * 
	 * @return JPEG data
	 */
	public native byte[]	GetPoreMask();

	/**
	 * Get wrinkle count 
	 * 
	 * @return count of wrinkles
	 */
	public native int 		GetWrinkleCnt();

	/**
	 * Get wrinkle area
	 * 
	 * @return area of wrinkles
	 */
	public native int 		GetWrinkleArea();

	/**
	 * Get wrinkle length
	 * 
	 * @return length of wrinkles
	 */
	public native int 		GetWrinkleLength();

	/**
	 * Get wrinkle region JPEG data
	 * 
	 * @return JPEG data
	 */
	public native byte[]	GetWrinkleMask();
}
