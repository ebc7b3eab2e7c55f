/**
 * Holds a 3D vector as four floats with a homogeneous w component that the constructors set to 1.
 * The arithmetic methods store their result in the receiver and work only on x, y and z, leaving w
 * untouched.
 */
class Vector4 {

    float[] components;

    Vector4()
    {
	components = new float[4];
	components[3] = 1.0f;
    }

    Vector4(Vector4 v)
    {
	components = new float[4];
	components[0] = v.components[0];
	components[1] = v.components[1];
	components[2] = v.components[2];
	components[3] = v.components[3];
    }

    Vector4(float x, float y, float z)
    {
	components = new float[4];
	components[0] = x;
	components[1] = y;
	components[2] = z;
	components[3] = 1.0f;
    }

    void copyFrom(Vector4 v)
    {
	components[0] = v.components[0];
	components[1] = v.components[1];
	components[2] = v.components[2];
	components[3] = v.components[3];
    }

    void add(Vector4 a, Vector4 b)
    {
	components[0] = a.components[0]+b.components[0];
	components[1] = a.components[1]+b.components[1];
	components[2] = a.components[2]+b.components[2];
    }

    void subtract(Vector4 a, Vector4 b)
    {
	components[0] = a.components[0]-b.components[0];
	components[1] = a.components[1]-b.components[1];
	components[2] = a.components[2]-b.components[2];
    }

    float dot(Vector4 a)
    {
	return(components[0]*a.components[0] + components[1]*a.components[1] +
	  components[2]*a.components[2]);
    }

    /**
     * The receiver must not be a or b, since its components are overwritten while still being
     * read; for example a=(1,0,0), b=(0,1,0) gives (0,0,1).
     */
    void cross(Vector4 a, Vector4 b)
    {
	components[0] = a.components[1]*b.components[2]-
	  a.components[2]*b.components[1];
	components[1] = a.components[2]*b.components[0]-
	  a.components[0]*b.components[2];
	components[2] = a.components[0]*b.components[1]-
	  a.components[1]*b.components[0];
    }

    void normalize()
    {
	float sq;
	sq = (float)Math.sqrt(components[0]*components[0]+
	  components[1]*components[1]+components[2]*components[2]);
	// A zero-length vector gives NaN components here, since 0/0 in float is NaN.
	components[0] /= sq;
	components[1] /= sq;
	components[2] /= sq;
    }
}
