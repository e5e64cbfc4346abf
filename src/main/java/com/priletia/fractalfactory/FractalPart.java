package com.priletia.fractalfactory;

/**
 * Information necessary for generating a part of a fractal image.
 */
public class FractalPart {
    /**
     * GenerateTask reads header, the sizes, pos and checkCardioid, and on completion writes buff
     * and buffIsfull.
     */
    FractalHeader header;
    int width, height;
    /**
     * pos selects which quarter of the image rows is computed, 0 to 3.
     */
    int pos;
    int buff[];
    boolean buffIsfull;
    boolean checkCardioid;

    /**
     * Method to hold information necessary for calculating a part of a fractal image.
     * @param header An Object of FractalHeader
     * @param width Width of this part
     * @param height Height of this part
     * @param pos Position on a 1/4 fractal image
     * @param checkCardioid Whether the cardioid check is used
     * @return An Object of FractalPart
     */
    public FractalPart getInstance(FractalHeader header, int width, int height, int pos, boolean checkCardioid) {
        // Returns a new part and leaves this one unchanged.
        FractalPart part = new FractalPart();
        part.header = header;
        part.width = width;
        part.height = height;
        part.pos = pos;
        part.buff = new int[this.width * this.height];
        part.buffIsfull = false;
        part.checkCardioid = checkCardioid;
        return part;
    }

}
