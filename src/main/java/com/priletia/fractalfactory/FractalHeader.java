/*
 * Holds the settings for one fractal view: the bottom-left corner on the Argand diagram, the
 * magnification, the iteration limit, the colour parameters, some layout flags and an icon bitmap.
 * The constructor fills in defaults, and each static factory overwrites most of them with a fixed
 * preset. GenerateTask reads a header through its getters and the public fields and turns every
 * pixel into a colour.
 */
package com.priletia.fractalfactory;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Definition of the class FractalHeader.
 */
public class FractalHeader implements Cloneable, Serializable{
	/**
	 * Fixed stream version; if it changes, headers serialized before the change fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -4101449642830906441L;
	private int id;	// Fractal image's ID number
	/**
	 * GenerateTask takes the visible imaginary span as 1 / magnif, so 0.5 shows a span of 2.0 and
	 * doubling the value halves the span.
	 */
	private double magnif;	// Magnification
	// Left bottom coordinate of the Argand diagram
	public double argandX, argandY;
	/**
	 * In multicolour mode the green shift is scaled by 1 + ratio and the blue shift by 1 + 2 ×
	 * ratio. In single-colour mode it divides iter / maxIteration.
	 */
	private double colorGBShiftRatio;
	/**
	 * Base channel values; GenerateTask either offsets them by the escape count and wraps them
	 * with % 255, or scales them by a brightness factor.
	 */
	private int redBase, greenBase, blueBase;
	private int fractSize;
	/**
	 * Colour step per escape iteration in multicolour mode: with 5 and a ratio of 0.1, red moves
	 * by 5 per iteration and green by about 5.5.
	 */
	private int colorGBShift;
	/**
	 * Escape limit: GenerateTask paints black any point still within radius 2 after this many
	 * iterations.
	 */
	public int maxIteration;
	private boolean multiColor;
	private boolean square;
	private boolean fullScreen;
	private boolean fourThirds;
	/**
	 * Set only through setBitmap; it stays null until then.
	 */
	private Bitmap iconBm;

    /**
     * With magnif 0.5 the default view spans 2.0 units upward from Y = -1.0.
     */
    public FractalHeader() {
		super();
		this.id = 0;
		this.magnif = 0.5;
		this.argandX = -2.5;
		this.argandY = -1.0;
		this.colorGBShiftRatio = 0.1;
		this.redBase = 255;
		this.greenBase = 180;
		this.blueBase = 100;
		this.fractSize = 600;
		this.colorGBShift = 5;
		this.maxIteration = 200;
		this.multiColor = true;
		this.square = false;
		this.fullScreen = true;
		this.fourThirds = false;
		this.iconBm = null;
	}

	public void setId(int id){
		this.id = id;
	}
	public int getId(){
		return this.id;
	}
	public void setMagnif(double magnif){
		this.magnif = magnif;
	}
	public double getMagnif(){
		return this.magnif;
	}
	/**
	 * GenerateTask raises an argandX below -2 to -2 in this same object while rendering, so the
	 * default of -2.5 does not survive a render.
	 */
	public void setX(double argandX){
		this.argandX = argandX;
	}
	public double getX(){
		return this.argandX;
	}
	public void setY(double argandY){
		this.argandY = argandY;
	}
	public double getY(){
		return this.argandY;
	}
	public void setMaxIteration(int maxIter){
		this.maxIteration = maxIter;
	}
	public int getMaxIteration(){
		return this.maxIteration;
	}
	public void setFractSize(int fractSize){
		this.fractSize = fractSize;
	}
	public int getFractSize(){
		return this.fractSize;
	}
	public void setColorGBShift(int sftSize){
		this.colorGBShift = sftSize;
	}
	public int getColorGBShift(){
		return this.colorGBShift;
	}
	public double getColorGBShiftRatio(){
		return colorGBShiftRatio;
	}
	public void setColorGBShiftRatio(double x){
		colorGBShiftRatio = x;
	}
	public int getRedBase(){
		return this.redBase;
	}
	public void setRedBase(int x){
		this.redBase = x;
	}
	public int getGreenBase(){
		return this.greenBase;
	}
	public void setGreenBase(int x){
		this.greenBase = x;
	}
	public int getBlueBase(){
		return this.blueBase;
	}
	public void setBlueBase(int x){
		this.blueBase = x;
	}
	public boolean isMultiColor(){
		return this.multiColor;
	}
	public void setMultiColor(boolean x){
		this.multiColor = x;
	}
	public boolean isSquare(){
		return this.square;
	}
	public void setSquare(boolean x){
		this.square = x;
	}
	public boolean isFullScreen(){
		return this.fullScreen;
	}
	public void setFullScreen(boolean x){
		this.fullScreen = x;
	}
	public boolean isFourThirds(){
		return this.fourThirds;
	}
	public void setFourThirds(boolean x){
		this.fourThirds = x;
	}
	public void setBitmap(Bitmap iconBm){
		this.iconBm = iconBm;
	}
	public Bitmap getBitmap(){
		return this.iconBm;
	}

	/**
	 * Object.clone copies each field, so the copy shares this header's Bitmap reference. The catch
	 * branch cannot run while the class implements Cloneable.
	 */
	@Override public Object clone() {
		try{
			return super.clone();
		}catch(CloneNotSupportedException e){
			return null;	// This shouldn't happen.
		}
	}

	/**
	 * Method to create a new FractalHeader that displays the Whole image.
	 * @return Object of FractalHeader set to Whole image.
	 */
	public static FractalHeader WholeSet() {
		// Neither id nor fractSize is set here, so every factory leaves them at the constructor's
		// 0 and 600.
		FractalHeader rHeader = new FractalHeader();
		rHeader.setX(-1.85);
		rHeader.setY(-1.25);
		// A span of 1 / 0.4 = 2.5 starting at Y = -1.25 makes the view run symmetrically up to
		// +1.25.
		rHeader.setMagnif(0.4);
		rHeader.setColorGBShift(5);
		rHeader.setColorGBShiftRatio(0.1);
		rHeader.setMaxIteration(400);
		rHeader.setRedBase(150);
		rHeader.setGreenBase(170);
		rHeader.setBlueBase(210);
		rHeader.setSquare(true);
		rHeader.setFullScreen(false);
		rHeader.setFourThirds(false);
		rHeader.setMultiColor(true);
		return rHeader;
	}

	/**
	 * Method to create a new FractalHeader that displays the Original image.
	 * @return Object of FractalHeader set to Original image.
	 */
	public static FractalHeader StartImage() {
		FractalHeader rh = new FractalHeader();
		rh.setX(-0.745349863301153);
		rh.setY(-0.149972079456716);
		// A span of 1 / 301.95, about 0.0033 units, so this view is a close-up near (-0.745,
		// -0.150).
		rh.setMagnif(301.948717948718);
		rh.setColorGBShift(5);
		rh.setColorGBShiftRatio(0.1);
		rh.setMaxIteration(400);
		rh.setBlueBase(211);
		rh.setRedBase(153);
		rh.setGreenBase(170);
		rh.setSquare(false);
		rh.setFullScreen(true);
		rh.setFourThirds(false);
		rh.setMultiColor(true);
		return rh;
	}

	public static FractalHeader F1216001() {	// Todo:define numeral value
		FractalHeader rh = new FractalHeader();
		rh.setX(-1.74885256872561);
		rh.setY(-0.00031481550878076);
		// The span is 1 / 105996, about 9.4e-6 units, so the neighbouring pixels differ by roughly
		// 1.6e-8 at 600 rows.
		rh.setMagnif(105996.031070393);
		rh.setColorGBShift(5);
		rh.setColorGBShiftRatio(0.1);
		rh.setMaxIteration(200);
		rh.setBlueBase(225);
		rh.setRedBase(135);
		rh.setGreenBase(180);
		rh.setSquare(true);
		rh.setFullScreen(false);
		rh.setFourThirds(false);
		rh.setMultiColor(true);
		return rh;
	}

	public static FractalHeader F330004() {	// Todo:define numeral value
		FractalHeader rh = new FractalHeader();
		rh.setX(-0.564877752200933);
		rh.setY(-0.643229004841677);
		// The span is about 5.6e-8, the deepest preset here; pixel steps approach the limits of
		// double precision relative to coordinates near 0.6.
		rh.setMagnif(1.78149608276684E7);
		rh.setColorGBShift(5);
		rh.setColorGBShiftRatio(0.1);
		rh.setMaxIteration(200);
		rh.setBlueBase(204);
		rh.setRedBase(229);
		rh.setGreenBase(178);
		rh.setSquare(true);
		rh.setFullScreen(false);
		rh.setFourThirds(false);
		rh.setMultiColor(true);
		return rh;
	}

	public static FractalHeader F1216005() {	// Todo:define numeral value
		FractalHeader rh = new FractalHeader();
		rh.setX(-0.744287197634300);
		rh.setY(-0.148421511640213);
		rh.setMagnif(1.48244411661398e3);
		rh.setColorGBShift(5);
		rh.setColorGBShiftRatio(0.10);
		rh.setMaxIteration(400);
		rh.setBlueBase(211);
		// The colour bases and iteration limit match StartImage, at a coordinate close to it but
		// with a wider span of about 6.7e-4.
		rh.setRedBase(153);
		rh.setGreenBase(170);
		rh.setSquare(true);
		rh.setFullScreen(false);
		rh.setFourThirds(false);
		rh.setMultiColor(true);
		return rh;
	}

	public static FractalHeader F1023001() {
		FractalHeader rh = new FractalHeader();
		rh.setX(-1.57557799122570);
		rh.setY(-0.0003589399444806);
		rh.setMagnif(3524.15533155143);
		rh.setColorGBShift(5);
		rh.setColorGBShiftRatio(0.1);
		rh.setMaxIteration(400);
		// Red at 255 and blue at 99 give warm tones; the multicolour offsets shift all three
		// channels from these bases.
		rh.setBlueBase(99);
		rh.setRedBase(255);
		rh.setGreenBase(178);
		rh.setSquare(true);
		rh.setFullScreen(false);
		rh.setFourThirds(false);
		rh.setMultiColor(true);
		return rh;
	}

	public static FractalHeader F524001() {
		FractalHeader rh = new FractalHeader();
		rh.setX(-1.7444704352762);
		rh.setY(-0.0220443156573491);
		rh.setMagnif(24521.3741637411);
		rh.setColorGBShift(5);
		rh.setColorGBShiftRatio(0.1);
		// The iteration limit of 300 lies between the 200 and 400 that the other presets use.
		rh.setMaxIteration(300);
		rh.setBlueBase(224);
		rh.setRedBase(196);
		rh.setGreenBase(170);
		rh.setSquare(true);
		rh.setFullScreen(false);
		rh.setFourThirds(false);
		rh.setMultiColor(true);
		return rh;
	}

	public static FractalHeader F511001() {
		FractalHeader rh = new FractalHeader();
		// The colours match F330004, and the corner lies near that preset's corner with a much
		// wider span of about 5.1e-4.
		rh.setX(-0.564162393625606);
		rh.setY(-0.643717975826912);
		rh.setMagnif(1959.91649842896);
		rh.setColorGBShift(5);
		rh.setColorGBShiftRatio(0.1);
		rh.setMaxIteration(200);
		rh.setBlueBase(204);
		rh.setRedBase(229);
		rh.setGreenBase(178);
		rh.setSquare(true);
		rh.setFullScreen(false);
		rh.setFourThirds(false);
		rh.setMultiColor(true);
		return rh;
	}

	public static FractalHeader F815001() {
		FractalHeader rh = new FractalHeader();
		rh.setX(0.2756299572269);
		rh.setY(-0.486071140556357);
		rh.setMagnif(1959.91649842883);
		rh.setColorGBShift(5);
		// In single-colour mode with ratio 1.0 the brightness is 1 - iter / 400, so an escape at
		// iteration 100 gives 0.75 × 255 = 191 in every channel.
		rh.setColorGBShiftRatio(1.0);
		rh.setMaxIteration(400);
		rh.setBlueBase(255);
		rh.setRedBase(255);
		rh.setGreenBase(255);
		rh.setSquare(true);
		rh.setFullScreen(false);
		rh.setFourThirds(false);
		rh.setMultiColor(false);
		return rh;
	}

	public static FractalHeader F1217007() {	// Todo:define numeral value
		FractalHeader rh = new FractalHeader();
		rh.setX(0.297795358256134);
		rh.setY(-0.0194142661175822);
		rh.setMagnif(10763.8102341082);
		rh.setColorGBShift(5);
		rh.setColorGBShiftRatio(0.1);
		rh.setMaxIteration(200);
		// Uses the same colour bases as WholeSet, with a span of about 9.3e-5.
		rh.setBlueBase(210);
		rh.setRedBase(150);
		rh.setGreenBase(170);
		rh.setSquare(true);
		rh.setFullScreen(false);
		rh.setFourThirds(false);
		rh.setMultiColor(true);
		return rh;
	}

}
