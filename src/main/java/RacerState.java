/*
 * Holds a lap count, an angle that starts at 180 and a three-component offset. save and load use
 * one matching order (one int, then four floats, 20 bytes), and copyFrom copies in place.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class RacerState
{
    Vector4 offset;
    float angle;
    int lap;

    RacerState()
    {
	offset = new Vector4();
	lap = 0;
	angle = 180;
    }

    void save(DataOutputStream out) throws IOException
    {
    	out.writeInt(lap);
    	out.writeFloat(angle);
    	out.writeFloat(offset.components[0]);
    	out.writeFloat(offset.components[1]);
    	out.writeFloat(offset.components[2]);
    }
    
    void load(DataInputStream in) throws IOException
    {
    	lap = in.readInt();
    	angle = in.readFloat();
    	offset.components[0] = in.readFloat();
    	offset.components[1] = in.readFloat();
    	offset.components[2] = in.readFloat();
    }
    
    /**
     * Copies into the existing offset vector so that two instances never share it.
     */
    void copyFrom(RacerState value)
    {
	lap = value.lap;
	angle = value.angle;
	offset.components[0] = value.offset.components[0];
	offset.components[1] = value.offset.components[1];
	offset.components[2] = value.offset.components[2];
    }
}
