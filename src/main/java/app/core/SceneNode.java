package app.core;

import app.GameTexts;
import app.effects.ImageEffects;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawable node that holds regions, sprites, texts, digit images and child nodes, each keyed by
 * int. A later add with the same key replaces the earlier entry. paint draws them clipped to the
 * node rectangle and relative to its top-left corner, with children drawn last.
 */
public final class SceneNode implements GameTexts {
	private int posX, posY, width, height, offsetX, offsetY;
	private int stepX, stepY, moveSteps;
	private int restX, restY;
	private int stepW, stepH;
	private int restW, restH;
	private Hashtable regions, sprites, texts, images, children;
	private GameUtil instance;
	private boolean show;
	private int mode;
	
	public SceneNode() {
		// All -1 means posX + width = -2, so paint returns early until setBounds gives the node a
		// real rectangle.
		this(-1, -1, -1, -1);
	}
	
	public SceneNode(int px, int py, int pw, int ph){
		posX = px;
		posY = py;
		width = pw;
		height = ph;
		offsetX = 0;
		offsetY = 0;
		// moveSteps -1 means no move is pending, so isAnimating is false until setStep is
		// called.
		stepX = -1;
		stepY = -1;
		restX = -1;
		restY = -1;
		moveSteps = -1;
		regions = new Hashtable(5);
		sprites = new  Hashtable(5);
		texts = new  Hashtable(10);
		images = new Hashtable(10);
		children = new Hashtable(5);
		instance = GameUtil.getInstance();
		show = true;
		mode = 0;
	}
	
	// Mode: 0 - no background, 1 - gradient background with frame
	public final void setMode(int mode){
		this.mode = mode;
	}
	
	// Add an image region to be drawn
	/*
	 *  key:	identifier key
	 *  res:	resource the image belongs to
	 *  img:	image index
	 *  rx:		source x
	 *  ry:		source y
	 *  rw:		width
	 *  rh:		height
	 *  x:		region position x
	 *  y:		region position y
	 *  trans:	not used
	 *  anchor:	anchor code
	 */
	public final void addRegion(int key, ResourceProvider res, int img, int rx, int ry, int rw, int rh, int x, int y, int trans, int anchor){
		// The anchor is resolved once here, so the stored x, y are the top-left corner that paint
		// passes with TOP|LEFT.
		int[] p = instance.alignAnchorMid(rw, rh, x, y, anchor);
		// Layout read by paint: image index, x, y, transform (always 0), source x, source y,
		// width, height.
		int[] params = new int[]{img, p[0], p[1], 0, rx, ry, rw, rh};
		regions.put(new Integer(key), new Object[]{res, params});
	}
	
	
	// Add an entire sprite to be drawn
	/*
	 *  key:	identifier key
	 *  res:	resource the sprite belongs to
	 *  sprite:	not used, sprite 0 of the resource is drawn
	 *  x:		region x
	 *  y:		region y
	 *  trans:	not used
	 *  anchor:	not used, the sprite is centered
	 */
	public final void addSprite(int key, ResourceProvider res, int sprite, int x, int y, int trans, int anchor){
		// Layout: sprite index, x, y, transform, anchor. The anchor is resolved in paint because
		// the sprite size is only read there.
		int[] params = new int[]{0, x, y, 0, Graphics.HCENTER|Graphics.VCENTER};
		sprites.put(new Integer(key), new Object[]{res, params});
	}
	
	// Add a text to be drawn
	/*
	 *  key:	identifier key
	 *  txt:	text to draw
	 *  font:	font object to use
	 *  color:	text color
	 *  x:		text x
	 *  y:		text y
	 *  anchor: anchor code
	 */
	public final void addText(int key, String txt, Font font, int color, int x, int y, int anchor){
		int[] params = new int[]{x, y, anchor, color};
		texts.put(new Integer(key), new Object[]{txt, font, params});
	}
	
	// Add a number to be drawn, in the digits of an image
	/*
	 *  key:	identifier key
	 *  res:	resource the value belongs to
	 *  indx:	value index
	 *  data:	the digits image
	 *  x:		number x
	 *  y:		number y
	 *  anchor:	anchor code
	 */
	public final void addImage(int key, ResourceProvider res, int indx, Image data, int x, int y, int anchor){
		// The index is passed to res.getValue on every paint, so the number shown follows the
		// live value.
		int[] params = new int[]{indx, x, y, anchor};
		images.put(new Integer(key), new Object[]{res, data, params});
	}

	public final void addNumbers(int key, ResourceProvider res, int[] indices, int[] x, int[] y, int[] anchor){
		// Keys rise from key while the arrays are walked from the end, so the last element gets
		// the lowest key. Every array must be at least indices.length long.
		for(int i = indices.length - 1; i >= 0; i--)
			addImage(key++, res, indices[i], GameUtil.getInstance().getNumberImage(), x[i], y[i], anchor[i]);
	}

	// Add tiled image region
	/*
	 *  key:	identifier key
	 *  res:	resource the image belongs to
	 *  img:	not used, image 1 is drawn
	 *  tile:	tile number
	 *  x:		region position x
	 *  y:		region position y
	 *  anchor:	anchor code
	 */
	public final void addTiledRegion(int key, ResourceProvider res, int img, int tile, int x, int y, int anchor){
		// getSpriteFrame returns source x, y, width and height as p[0..3].
		int[] p = instance.getSpriteFrame(tile);
		addRegion(key, res, 1, p[0], p[1], p[2], p[3], x, y, 0, anchor);
	}

	// Add tiled image regions
	public final void addTiledRegions(int key, int n, int[] tile, int[] x, int[] y, int[] anchor){
		// Each array needs at least n entries; element n-1 gets key and element 0 gets key + n -
		// 1.
		for(int i = n - 1; i >= 0; i--)
			addTiledRegion(key++, GameUtil.getInstance(), 1, tile[i], x[i], y[i], anchor[i]);
	}

	// Set position and size
	public final void setBounds(int px, int py, int pw, int ph){
		// A pending move set by setStep is not cancelled and keeps stepping from these new
		// values.
		posX = px;
		posY = py;
		width = pw;
		height = ph;
	}

	public final int getX(){
		return posX;
	}

	public final int getY(){
		return posY;
	}

	public final int getWidth(){
		return width;
	}

	public final int getHeight(){
		return height;
	}

	// Set visibility
	public final void setVisible(boolean value) {
		show = value;
	}

	// Set element offset; the horizontal offset is always reset to 0
	public final void setOffset(int x, int y){
		offsetX = 0;
		offsetY = y;
	}
	
	// Suggests a roadmap to reach the specified coordinates
	/*
	 *  tx:		target x
	 *  ty:		target y
	 *  tw:		target width
	 *  th:		target height
	 *  steps:	number of steps to get there
	 */
	public final void setStep(int tx, int ty, int tw, int th, int steps){
		// steps must not be 0, or the divisions throw ArithmeticException.
		moveSteps = steps;
		// Integer division truncates toward zero, and the remainder keeps the sign, so step *
		// steps + rest is the full distance. Example: from x 10 to 27 in 5 steps gives stepX 3 and
		// restX 2. With a negative distance, -17 gives -3 and -2.
		stepX = (tx - posX) / steps;
		stepY = (ty - posY) / steps;
		restX = (tx - posX) % steps;
		restY = (ty - posY) % steps;
		stepW = (tw - width) / steps;
		stepH = (th - height) / steps;
		restW = (tw - width) % steps;
		restH = (th - height) % steps;
	}

	// To check whether we're still moving
	public final boolean isAnimating(){
		// Stays true through the paint that applies the remainder, and turns false once moveSteps
		// reaches -1.
		return moveSteps >= 0;
	}
	
	// Clears all data
	public final void clearAll(){

		regions.clear();
		sprites.clear();
		texts.clear();
		images.clear();
		children.clear();
		System.gc();
	}

	// Moves a drawing element vertically by dy (dx is not used)
	public final void moveRegion(int key, int dx, int dy){
		Object[] val = (Object[])regions.get(new Integer(key));
		if(val != null){
			int[] dst = (int[])val[1];
			dst[1] = dst[1];
			dst[2] = dst[2] + dy;
		}
	}

	// Moves a drawing element vertically by dy (dx is not used)
	public final void moveSprite(int key, int dx, int dy){
		Object[] val = (Object[])sprites.get(new Integer(key));
		if(val != null){
			int[] dst = (int[])val[1];
			dst[1] = dst[1];
			dst[2] = dst[2] + dy;
		}
	}
	
	// Adds a child node to the current node
	public final void addChild(int key, SceneNode node){
		children.put(new Integer(key), node);
	}
	
	// Gets a child node
	public final SceneNode getChild(int key){
		return (SceneNode)children.get(new Integer(key));
	}
	
	// Removes all child nodes
	public final void clearChildren(){
		children.clear();
	}

	// Drawing function
	public final void paint(Graphics g){
		// The move advances once per paint call, before the visibility test, so hidden or
		// off-screen nodes still reach their target.
		if(moveSteps > 0){
			posX = posX + stepX;
			posY = posY + stepY;
			width = width + stepW;
			height = height + stepH;
			moveSteps--;
		} else if(moveSteps == 0){
			posX = posX + restX;
			posY = posY + restY;
			width = width + restW;
			height = height + restH;
			moveSteps--;
		}
		
		// Skip when hidden or outside the 240x320 screen
		if(!show || posX >= 240 || posY >= 320 || posX + width <= 0 || posY + height <= 0)
			return;
		
		// The caller's clip is saved so it can be restored at the end. clipRect intersects it, so
		// children never draw outside their parent.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(posX, posY, width, height);
		// All stored positions, and those of child nodes, are relative to this node's top-left
		// corner.
		g.translate(posX, posY);
		
		switch(mode){
		case 1:
			ImageEffects.getInstance().drawGradient(0, 0, width - 4, height - 4, (height - 4) / 10, 0x3c3c, 0xb4b4, g);
			ImageEffects.getInstance().drawFrame(0, 0, width - 1, height - 1, 0, 0, g);
			break;
		default:
			break;
		}
		
		Object obj;
		Enumeration keys;
		
		// Hashtable order is not defined, so overlapping entries of one kind may stack in any
		// order. Only the order of the kinds is fixed.
		for(keys = regions.elements(); keys.hasMoreElements(); ){
			obj = keys.nextElement();
			int[] dt = (int[])((Object[])obj)[1];
			// offsetY scrolls the contents but not the mode 1 background. offsetX is always 0.
			g.drawRegion(((ResourceProvider)((Object[])obj)[0]).getImage(dt[0]), dt[4], dt[5], dt[6], dt[7], dt[3], dt[1] + offsetX, dt[2] + offsetY, Graphics.TOP|Graphics.LEFT);
		}
		
		for(keys = sprites.elements(); keys.hasMoreElements(); ){
			obj = keys.nextElement();
			int[] dt = (int[])((Object[])obj)[1];
			Sprite spr = ((ResourceProvider)((Object[])obj)[0]).getSprite(dt[0]);
			int[] p = instance.alignAnchorMid(spr.getWidth(), spr.getHeight(), dt[1], dt[2], dt[4]);
			spr.setPosition(p[0] + offsetX, p[1] + offsetY);
			spr.setTransform(dt[3]);
			spr.paint(g);
			// The sprite animation advances one frame per paint of this node.
			spr.nextFrame();
		}
		
		// The caller's font is restored after the texts.
		Font oldFont = g.getFont();
		
		for(keys = texts.elements(); keys.hasMoreElements(); ){
			obj = keys.nextElement();
			String dt = (String)((Object[])obj)[0];
			Font ft = (Font)((Object[])obj)[1];
			int[] p = (int[])((Object[])obj)[2];
			int[] crd = instance.alignAnchor(ft.stringWidth(dt), ft.getHeight(), ft.getBaselinePosition(), p[0] + offsetX, p[1] + offsetY, p[2]);
			g.setFont(ft);
			g.setColor(p[3]);
			g.drawString(dt, crd[0], crd[1], Graphics.TOP|Graphics.LEFT);
		}
		
		g.setFont(oldFont);
		
		for(keys = images.elements(); keys.hasMoreElements(); ){
			obj = keys.nextElement();
			ResourceProvider res = (ResourceProvider)((Object[])obj)[0];
			Image img = (Image)((Object[])obj)[1];
			int[] p = (int[])((Object[])obj)[2];
			ImageEffects.getInstance().drawDigits(res.getValue(p[0]), p[1] + offsetX, p[2] + offsetY, p[3], img, g);
		}
		
		for(keys = children.elements(); keys.hasMoreElements(); ){
			obj = keys.nextElement();
			((SceneNode)obj).paint(g);
		}
		// Undoes the translate and clip so that siblings and the caller are unaffected. The early
		// return happens before either is changed.
		g.translate(-posX, -posY);
		g.setClip(cx, cy, cw, ch);
	}
}
