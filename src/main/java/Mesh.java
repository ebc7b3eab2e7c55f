/*
 * Loads a mesh from a binary resource and draws it with M3G. The resource holds a header, then
 * vertex positions, texture coordinates, optional normals and triangle indices. All multi-byte
 * fields are little-endian. The loaded values are scaled down into M3G vertex arrays and a
 * triangle strip array, and given an appearance that replaces pixels and uses depth. loadMesh must
 * run first, because setTexture, setDepthTest and render all use the objects it creates.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

class Mesh
{
	private VertexArray positions;
	private VertexArray texCoords;
	private VertexBuffer vertexBuffer;
	private TriangleStripArray strip;
	private Appearance appearance;
	private CompositingMode compositing;
	
		
	/**
	 * Each 32-bit field is built from four read() bytes, lowest first; for example, bytes 16, 39,
	 * 0, 0 give 16 + 39*256 = 10000.
	 */
	void loadMesh(String filename)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream(filename);
			int vertexCount, indexCount, verticesPerFace, reserved;
			boolean normals;
			// header fields; only the normals flag is used, the counts are read again below
			verticesPerFace = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
			vertexCount = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
			indexCount = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
			reserved = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
			normals = ((in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256) != 0);
			
			// The vertex count used for all the arrays is read again here as a 16-bit value,
			// followed by two skipped bytes, and it replaces the header value.
			vertexCount= in.read() + in.read()*256;
			in.read(); //skip two bytes
			in.read();
			int i;
			int v1,v2,v3;
			short[] vertices = new short[vertexCount * 3];
			byte[] uvs = new byte[vertexCount * 2];
			byte[] normal = new byte[vertexCount * 3];
			
			int k = 0;
			for (i=0;i<vertexCount;i++)
			{
				v1 = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
				v2 = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
				v3 = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
				// Shifting right by 4 divides by 16, so 1600 becomes 100; with the 0.001 scale
				// below, that is 0.1 units.
				vertices[k + 0] = (short) (v1 >> 4);
				vertices[k + 1] = (short) (v2 >> 4);
				vertices[k + 2] = (short) (v3 >> 4);
				k += 3;
			}
			
			k = 0;
			for (i=0;i<vertexCount;i++)
			{
				v1 = (in.read() + in.read()*256);
				v2 = (in.read() + in.read()*256);
				// v3 holds U and v1 holds V, each divided by 8 and capped at 127 to fit a signed
				// byte; for example, 2000 becomes 250, then 127.
				v3 = (v1 >> 3);
				v1 = (v2 >> 3);
				
				if (v3 > 127)
					v3 = 127;
				
				if (v1 > 127)
					v1 = 127;
				
				uvs[k + 0] = (byte) v3;
				uvs[k + 1] = (byte) v1;
				
				k += 2;
			}
			
			k = 0;
			if (normals == true)
			{
				for (i=0;i<vertexCount;i++)
				{
					v1 = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
					v2 = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
					v3 = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
					normal[k + 0] = (byte) (v1 >> 7);
					normal[k + 1] = (byte) (v2 >> 7);
					normal[k + 2] = (byte) (v3 >> 7);
					k += 3;
				}
			}
			
			indexCount = (in.read() + in.read()*256 + in.read()*256*256 + in.read()*256*256*256);
			int[] indices = new int[indexCount];
			// Every strip has length 3, so each group of three indices forms its own triangle.
			int[] strips = new int[indexCount/3];
			
			for (i=0;i<indexCount;i++)
			{
				v1=(in.read() + in.read()*256) ;
				indices[i] = v1;
			}
			
			for (i=0;i<indexCount/3; i++)
				strips[i] = 3;	
			
			vertexBuffer = new VertexBuffer();
			positions = new VertexArray(vertices.length / 3, 3, 2);
			positions.set(0, vertices.length / 3, vertices);
			vertexBuffer.setPositions(positions, 0.001f, null);
			
			texCoords = new VertexArray(uvs.length / 2, 2, 1);
			texCoords.set(0, uvs.length / 2, uvs);
			// With a scale of 2/256, the byte 127 maps to about 0.99, so coordinates span roughly
			// 0 to 1.
			vertexBuffer.setTexCoords(0, texCoords, 2.0f/256.0f, null);
			
			strip = new TriangleStripArray(indices, strips);
			
			appearance = new Appearance();
			compositing = new CompositingMode();
			compositing.setAlphaWriteEnable(false);
			compositing.setBlending(CompositingMode.REPLACE);
			// This must come after compositing is created, because setDepthTest writes into it.
			setDepthTest(true);
			appearance.setCompositingMode(compositing);	
			
			in.close();
			
		}
		catch (IOException e)
		{ }		
	}
	
	
	
	void setTexture(Texture2D texture)
	{
		appearance.setTexture(0, texture);
	}
	
	/**
	 * One flag turns depth testing and depth writing on or off together.
	 */
	void setDepthTest(boolean flag)
	{
		compositing.setDepthTestEnable(flag);
		compositing.setDepthWriteEnable(flag);
	}
	
	void render(Graphics3D g3d, Transform t)
	{
		g3d.render(vertexBuffer, strip, appearance, t);
	}
}
