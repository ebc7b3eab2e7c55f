/*
 * Holds the values that describe one car: position, velocity and rotation vectors, scalar speed,
 * steering and turn rate, a segment index, and four values per wheel for four wheels. save and
 * load write and read the same fields in the same order, so they must always change together. Only
 * the first three components of each Vector4 are stored or copied. copyFrom overwrites values in
 * place and keeps this instance's own Vector4 objects.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class CarState
{
    Vector4 position;
    float speed;
    float steering;
    float turnRate;
    int segment;
    Vector4 velocity;
    Vector4 rotation;
    Vector4[] wheelPositions;
    Vector4[] wheelVelocities;
    float[] wheelSpin;
    float[] wheelSteer;
    float[] wheelLoad;

    /**
     * Allocates every vector and array up front so that load and copyFrom can write into them
     * without null checks; the arrays hold four wheels, which matches the loop bound used in every
     * other method.
     */
    CarState()
    {
	position = new Vector4();
	speed = 0;
	steering = 0;
	turnRate = 0;
	segment = 0;
	velocity = new Vector4();
	rotation = new Vector4();
	wheelPositions = new Vector4[4];
	wheelVelocities = new Vector4[4];
	wheelSpin = new float[4];
	wheelSteer = new float[4];
	wheelLoad = new float[4];
	for (int i = 0 ; i < 4 ; i++)
	{
	    wheelPositions[i] = new Vector4();
	    wheelVelocities[i] = new Vector4();
	    wheelSpin[i] = 0;
	    wheelSteer[i] = 0;
	    wheelLoad[i] = 0;
	}
    }
    
    /**
     * The record is 196 bytes: three floats and one int (16 bytes), nine floats for position,
     * velocity and rotation (36 bytes), then nine floats per wheel (4 × 36 = 144 bytes).
     */
    void save(DataOutputStream out) throws IOException
    {
    	out.writeFloat(speed);
    	out.writeFloat(steering);
    	out.writeFloat(turnRate);
    	out.writeInt(segment);
    	out.writeFloat(position.components[0]);
    	out.writeFloat(position.components[1]);
    	out.writeFloat(position.components[2]);
    	out.writeFloat(velocity.components[0]);
    	out.writeFloat(velocity.components[1]);
    	out.writeFloat(velocity.components[2]);
    	out.writeFloat(rotation.components[0]);
    	out.writeFloat(rotation.components[1]);
    	out.writeFloat(rotation.components[2]);
    	// Wheel data is interleaved one wheel at a time rather than array by array, and load reads
    	// it back the same way.
    	for (int i = 0 ; i < 4 ; i++)
    	{
	    out.writeFloat(wheelPositions[i].components[0]);
	    out.writeFloat(wheelPositions[i].components[1]);
	    out.writeFloat(wheelPositions[i].components[2]);
	    out.writeFloat(wheelVelocities[i].components[0]);
	    out.writeFloat(wheelVelocities[i].components[1]);
	    out.writeFloat(wheelVelocities[i].components[2]);
	    out.writeFloat(wheelSpin[i]);
	    out.writeFloat(wheelSteer[i]);
	    out.writeFloat(wheelLoad[i]);
    	}		
    }

    /**
     * If the stream ends early, DataInputStream throws EOFException, and the fields read before
     * that point keep their new values.
     */
    void load(DataInputStream in) throws IOException
    {
    	speed = in.readFloat();
    	steering = in.readFloat();
    	turnRate = in.readFloat();
    	segment = in.readInt();
    	position.components[0] = in.readFloat();
    	position.components[1] = in.readFloat();
    	position.components[2] = in.readFloat();
    	velocity.components[0] = in.readFloat();
    	velocity.components[1] = in.readFloat();
    	velocity.components[2] = in.readFloat();
    	rotation.components[0] = in.readFloat();
    	rotation.components[1] = in.readFloat();
    	rotation.components[2] = in.readFloat();
    	for (int i = 0 ; i < 4 ; i++)
    	{
	    wheelPositions[i].components[0] = in.readFloat();
	    wheelPositions[i].components[1] = in.readFloat();
	    wheelPositions[i].components[2] = in.readFloat();
	    wheelVelocities[i].components[0] = in.readFloat();
	    wheelVelocities[i].components[1] = in.readFloat();
	    wheelVelocities[i].components[2] = in.readFloat();
	    wheelSpin[i] = in.readFloat();
	    wheelSteer[i] = in.readFloat();
	    wheelLoad[i] = in.readFloat();
    	}		
    }
    
    /**
     * Copies values, not references, so the two states stay independent afterwards; value must not
     * be null.
     */
    void copyFrom(CarState value)
    {
	speed = value.speed;
	steering = value.steering;
	turnRate = value.turnRate;
	segment = value.segment;
	position.components[0] = value.position.components[0];
	position.components[1] = value.position.components[1];
	position.components[2] = value.position.components[2];
	velocity.components[0] = value.velocity.components[0];
	velocity.components[1] = value.velocity.components[1];
	velocity.components[2] = value.velocity.components[2];
	rotation.components[0] = value.rotation.components[0];
	rotation.components[1] = value.rotation.components[1];
	rotation.components[2] = value.rotation.components[2];
	for (int i = 0 ; i < 4 ; i++)
	{
	    wheelPositions[i].components[0] = value.wheelPositions[i].components[0];
	    wheelPositions[i].components[1] = value.wheelPositions[i].components[1];
	    wheelPositions[i].components[2] = value.wheelPositions[i].components[2];
	    wheelVelocities[i].components[0] = value.wheelVelocities[i].components[0];
	    wheelVelocities[i].components[1] = value.wheelVelocities[i].components[1];
	    wheelVelocities[i].components[2] = value.wheelVelocities[i].components[2];
	    wheelSpin[i] = value.wheelSpin[i];
	    wheelSteer[i] = value.wheelSteer[i];
	    wheelLoad[i] = value.wheelLoad[i];
	}
    }
}
