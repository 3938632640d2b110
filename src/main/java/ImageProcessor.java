import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads an image from the image cache and applies crop, scale and
 * transparency transformations to it.
 */
public final class ImageProcessor {
	/**
	 * URL del archivo de la imagen
	 */
	private String path;
	/**
	 * Use scale factor
	 */
	private boolean scaled;
	/**
	 * Enable cache image
	 */
	private boolean cacheEnabled= true;
	/**
	 * Bounds content imagen to cut
	 */
	private Rect mask;
	/**
	 * Crop rectangle as set, kept for the next apply
	 */
	private Rect crop;
	/**
	 * Alpha value to apply to image
	 */
	private int alpha= 0;
	/**
	 * Filter to apply
	 */
	private int filter= 0;
	/**
	 * Width for scale image
	 */
	private int width;
	/**
	 * Height for scale image
	 */
	private int height;

	/**
	 * Generates the image from the image cache, cropping, scaling and
	 * applying transparency when required.
	 *
	 * @return Reference to image or null if there is no path
	 */
	public final Image createImage(){
		// No path to resource
		if(path == null){
			return null;
		}
		else{
			// The mask is restored from crop on every call, because a transforming call sets it to
			// null at its end.
			mask= crop;
			// Load image from cache
			Image img= ImageCache.getImage(path, cacheEnabled);
			
			// Transform image if necessary
			if((scaled && width != 0 && height != 0 &&
					(width != img.getWidth() || height != img.getHeight())) ||
				(alpha >0 && alpha <256)){
				// Verify crop area
				if(mask != null){
					// Cropping is done only in this branch, so an image needing no rescale and no
					// alpha in 1..255 comes back uncropped.
					img= Image.createImage(img, mask.getX(),
						mask.getY(), mask.getWidth(),  mask.getHeight(),
						Sprite.TRANS_NONE);
				}
				// Scale image
				if(scaled){
					// In this branch scaling runs whenever scaled is set, even when it was entered
					// only for alpha.
					int w= img.getWidth();
					int h= img.getHeight();
					int[] pt= new int[w *h];
					img.getRGB(pt, 0, w, 0, 0, w, h);
					img= PixelBuffer.scaleImage(pt, w, h,width,  height);
				}
				// Set opacity
				if(alpha >0){
					Image src= img;
					int w= src.getWidth();
					int h= src.getHeight();
					int[] rgb= new int[w *h];
					src.getRGB(rgb, 0, w, 0, 0, w, h);
					// Append alpha
					byte opacity= (byte)(255 - alpha);
					for(int i= 0; i < rgb.length; i++){
						// Fully transparent pixels stay transparent; every other pixel gets the
						// same alpha in place of its own.
						if((rgb[i]>>>24) != 0){
							rgb[i]&= 0x00FFFFFF;
							rgb[i]|= (opacity << 24);
						}
					}
					img= Image.createRGBImage(rgb, w, h, true);
				}
				mask= null;
			}
			return img;
		}
	}
	
	/**
	 * Indica que no debe ocuparse la imagen solicitada
	 * @param active Ignored
	 */
	public final void disableCache(boolean active){
		// The argument is ignored, and nothing in this class sets cacheEnabled back to true.
		cacheEnabled= false;
	}
	/**
	 * Gets the path the image is associated.
	 *
	 * @return String with URL of resource
	 */
	public final String getPath(){
		return path;
	}
	/**
	 * Changes the desired width of the image
	 * 
	 * @param w Value for new width
	 */
	public final void setWidth(int w){
		width= w;
	}
	/**
	 * Changes the desired height of the image
	 * 
	 * @param w Value for new height
	 */
	public final void setHeight(int w){
		height= w;
	}
	/**
	 * Changes the path of the image
	 * 
	 * @param nu the new value of the path
	 */
	public final void setPath(String nu){
		path= nu;
	}
	/**
	 * Gets a value indicating if the image should be scaled
	 * 
	 * @return the value scaled 
	 */
	public final boolean isScaled(){
		return scaled;
	}
	/**
	 * Changes the value if the image is scaled
	 * 
	 * @param scaled New value mark
	 */
	public final void setScaled(boolean scaled){
		if(scaled != this.scaled){
			this.scaled= scaled;
		}
	}
		
	/**
	 * Gets the rectangle used as mask of the image
	 * 
	 * @return Reference to mask rectangle
	 */
	public final Rect getMask(){
		return mask;
	}
	/**
	 * Sets the new mask
	 * 
	 * @param nu mask rectangle
	 */
	public final void setMask(Rect nu){
		// Both are set so that the crop survives the reset of mask that createImage does.
		mask= nu;
		crop= nu;
	}
		
	/**
	 * Gets the alpha level applied to the image. A value of 0 applies no
	 * transparency.
	 * 
	 * @return Nivel de transparencia aplicada
	 */
	public final int getAlpha(){
		return alpha;
	}
	
	/**
	 * Sets the new level alpha
	 * 
	 * @param value Value for the control of transparent level for the image
	 */
	public final void setAlpha(int value){
		alpha= value;
	}
}
