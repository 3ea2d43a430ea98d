/*
 * Width and height pair with no setters, compared as a value: two instances are equal when both
 * dimensions match.
 */
package com.norvanix.media.transcoder;

public class DecoderVideoResolution {
    private int width;
    private int height;

    private DecoderVideoResolution(){}

    public DecoderVideoResolution(int width, int height){
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public DecoderVideoResolution clone() throws CloneNotSupportedException {
        // Builds a fresh instance through the public constructor, so no CloneNotSupportedException
        // is thrown here.
        DecoderVideoResolution resolution = new DecoderVideoResolution(this.width, this.height);
        return resolution;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DecoderVideoResolution)) {
            return false;
        }
        DecoderVideoResolution objResolution = (DecoderVideoResolution)obj;
        return (this.width == objResolution.width && this.height == objResolution.height);
    }

    public int hashCode(){
        // Equal resolutions always give equal products, as equals requires. Different ones may
        // collide: 640x480 and 480x640 both hash to 307200.
        return this.width*this.height;
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("DecoderVideoResolution{");
        builder.append("width=").append(width);
        builder.append(", height=").append(height);
        builder.append('}');
        return builder.toString();
    }
}
