/**
 * Position and size holder. setSize() leaves the offsets unchanged, setPosition() the size.
 */
public class Bounds {
	public int offsetX = 0;
	public int offsetY = 0;
	
	public int width =  0;
	public int height = 0;
	
	public final void setSize(int xSize, int ySize) {
		this.width = xSize;
		this.height = ySize;
	}

	public final void setPosition(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
}
