import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class CarState
{
    Vector4 position;
    float speed;
    float heading;
    float turnRate;
    int gear;
    Vector4 velocity;
    Vector4 acceleration;
    Vector4[] wheelPositions;
    Vector4[] wheelVelocities;
    float[] wheelSpin;
    float[] wheelSteer;
    float[] wheelLoad;

    CarState()
    {
	position = new Vector4();
	speed = 0;
	heading = 0;
	turnRate = 0;
	gear = 0;
	velocity = new Vector4();
	acceleration = new Vector4();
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
    
    void save(DataOutputStream out) throws IOException
    {
    	out.writeFloat(speed);
    	out.writeFloat(heading);
    	out.writeFloat(turnRate);
    	out.writeInt(gear);
    	out.writeFloat(position.components[0]);
    	out.writeFloat(position.components[1]);
    	out.writeFloat(position.components[2]);
    	out.writeFloat(velocity.components[0]);
    	out.writeFloat(velocity.components[1]);
    	out.writeFloat(velocity.components[2]);
    	out.writeFloat(acceleration.components[0]);
    	out.writeFloat(acceleration.components[1]);
    	out.writeFloat(acceleration.components[2]);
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

    void load(DataInputStream in) throws IOException
    {
    	speed = in.readFloat();
    	heading = in.readFloat();
    	turnRate = in.readFloat();
    	gear = (int)in.readInt();
    	position.components[0] = in.readFloat();
    	position.components[1] = in.readFloat();
    	position.components[2] = in.readFloat();
    	velocity.components[0] = in.readFloat();
    	velocity.components[1] = in.readFloat();
    	velocity.components[2] = in.readFloat();
    	acceleration.components[0] = in.readFloat();
    	acceleration.components[1] = in.readFloat();
    	acceleration.components[2] = in.readFloat();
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
    
    void copyFrom(CarState value)
    {
	speed = value.speed;
	heading = value.heading;
	turnRate = value.turnRate;
	gear = value.gear;
	position.components[0] = value.position.components[0];
	position.components[1] = value.position.components[1];
	position.components[2] = value.position.components[2];
	velocity.components[0] = value.velocity.components[0];
	velocity.components[1] = value.velocity.components[1];
	velocity.components[2] = value.velocity.components[2];
	acceleration.components[0] = value.acceleration.components[0];
	acceleration.components[1] = value.acceleration.components[1];
	acceleration.components[2] = value.acceleration.components[2];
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
