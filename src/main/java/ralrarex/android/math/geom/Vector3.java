/*
 * Mutable three-component float vector; set overwrites the components and add offsets them in
 * place.
 */
package ralrarex.android.math.geom;

/** 3 つの成分を持つ値。 */
public class Vector3 {

	public float x, y, z;

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}
}
