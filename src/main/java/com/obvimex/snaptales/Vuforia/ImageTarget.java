/*
 * Holds one image target read by the Simple XML framework from an ImageTarget element's name and
 * size attributes. The x and y fields are filled from size only when setXY is called. Equality and
 * hash use name and size only.
 */
package com.obvimex.snaptales.Vuforia;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "ImageTarget")
public class ImageTarget {

    @Attribute
    public String name;
    @Attribute
    public String size;

    public float x, y;

    /**
     * Size must hold two numbers split by a single space, e.g. "247 165.5" gives x=247.0 and
     * y=165.5; fewer parts or non-numbers throw.
     */
    public void setXY() {
        String[] sizeArr = this.size.split(" ");
        x = new Float(sizeArr[0]);
        y = new Float(sizeArr[1]);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ImageTarget{" +
                "name='" + name + '\'' +
                ", size='" + size + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageTarget)) return false;

        ImageTarget that = (ImageTarget) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(size != null ? !size.equals(that.size) : that.size != null);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (size != null ? size.hashCode() : 0);
        return result;
    }
}
