/*
 * Draws a small flux plot as an overlay near the bottom-left of an OpenGL view: two axis lines and
 * a line strip of flux values. The constructor compiles two shader programs and builds the axis
 * geometry, so it must run while a GL4 context is current. SetFlux later uploads the samples into
 * a second vertex array, and Draw renders both inside their own viewport. Draw saves the caller's
 * viewport before its work and restores it afterwards. The stored min and max flux become an
 * offset and a scale uniform on each draw.
 */
package hda.mpia.astro.transit;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL4;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import quaradex.java.oglview.GLShader;
import quaradex.java.oglview.VertexArray;

public class FluxInset 
{
	/**
	 * Pixel margins of the inset viewport: xOffset is kept on both left and right, yOffset is kept
	 * from the bottom, and yHeight is added to yOffset to form the viewport height.
	 */
	private int xOffset;
	private int yOffset;
	private int yHeight;
	
	private GLShader lineShader;
	private GLShader fluxShader;
	
	//-----------------------------------------------
	private String vLineShaderFilename = "shader/inset_line.vert";
	private String fLineShaderFilename = "shader/inset_line.frag";
	private String vFluxShaderFilename = "shader/inset_flux.vert";
	private String fFluxShaderFilename = "shader/inset_flux.frag";
	
	//-----------------------------------------------
	private VertexArray vaLine;
	private VertexArray vaFlux;
	
	//-----------------------------------------------
	private IntBuffer oldViewport;
	private FloatBuffer projMX;
	
	//-----------------------------------------------
	private float minFlux;
	private float maxFlux;
	
	//===========================================================================
	public FluxInset(GL4 gl) 
	{
		this(gl,10,10,50);
	}
	
	//===========================================================================
	public FluxInset(GL4 gl, int xOffset, int yOffset, int yHeight) 
	{
		this.xOffset  = xOffset;
		this.yOffset  = yOffset;
		this.yHeight  = yHeight;
		
		// Shader paths are made absolute against the working directory, so the shader folder has
		// to sit below the directory the program is started from.
		String basePath = System.getProperty("user.dir");
		vLineShaderFilename = basePath+"/"+vLineShaderFilename;
		fLineShaderFilename = basePath+"/"+fLineShaderFilename;		
		vFluxShaderFilename = basePath+"/"+vFluxShaderFilename;
		fFluxShaderFilename = basePath+"/"+fFluxShaderFilename;		
		
		lineShader = new GLShader(gl);
		lineShader.CreateProgramFromFile(vLineShaderFilename, fLineShaderFilename);
		fluxShader = new GLShader(gl);
		fluxShader.CreateProgramFromFile(vFluxShaderFilename, fFluxShaderFilename);
		
		projMX = FloatBuffer.allocate(16);
		// Margins in plot units: the ortho view spans [-0.01, 1.01] in x and [-0.05, 1.05] in y,
		// so the unit square of data has a small border and the axis lines do not touch the edge.
		float rx = 0.01f; float ry = 0.05f;
		Utilities.SetOrthoMatrix(-rx,1+rx, -ry,1+ry, -1,1, projMX);

		// Two segments of two floats per vertex: the x axis runs from (-rx,0) to (1+rx,0) and the
		// y axis from (0,-ry) to (0,1+ry), and both are drawn as GL_LINES.
		FloatBuffer vertices = FloatBuffer.allocate(8);
		vertices.put(0,-rx);  
		vertices.put(1,0);
		vertices.put(2,1+rx); 
		vertices.put(3,0);
		vertices.put(4,0);
		vertices.put(5,-ry);
		vertices.put(6,0);
		vertices.put(7,1+ry);

		vaLine = new VertexArray(gl);
		vaLine.Create(4);
		vaLine.SetArrayBuffer(0, GL.GL_FLOAT, 2, vertices);
		
		// Holds no data until SetFlux, and Draw skips the flux curve while it has no vertices.
		vaFlux = new VertexArray(gl);
		
		oldViewport = IntBuffer.allocate(4);
		
	}

	//===========================================================================
	public int GetXOffset() 
	{
		return xOffset;
	}

	//===========================================================================
	public int GetYOffset() 
	{
		return yOffset;
	}

	//===========================================================================
	public int GetYHeight() 
	{
		return yHeight;
	}

	//===========================================================================
	public void Draw(GL4 gl, int width, int height)
	{
		Draw( gl,  width, height, vaFlux.GetNumVertices() );
	}
	
	//===========================================================================
	public void Draw(GL4 gl, int width, int height, int numValues)
	{
		gl.glGetIntegerv(GL.GL_VIEWPORT, oldViewport);
		// Example: a width of 800 with an xOffset of 10 gives a viewport that starts at x=10 and
		// is 780 pixels wide.
		gl.glViewport(xOffset, yOffset, width-2*xOffset, yOffset+yHeight);
		
		// Depth testing is turned off so the 3D scene cannot hide the overlay; it is switched on
		// again at the end, whatever its state was before.
		gl.glDisable(GL.GL_DEPTH_TEST);
		lineShader.Bind();
			gl.glUniformMatrix4fv(lineShader.GetUniformLocation("projMX"), 1, false, projMX);
			vaLine.Bind();
			gl.glDrawArrays(GL.GL_LINES,0,4);
			vaLine.Release();
		lineShader.Release();
		
		if (vaFlux.GetNumVertices()>0 && numValues>0)
		{
			fluxShader.Bind();
				gl.glUniformMatrix4fv(fluxShader.GetUniformLocation("projMX"), 1, false, projMX);
				gl.glUniform1f(fluxShader.GetUniformLocation("numPoints"), vaFlux.GetNumVertices() );
				gl.glUniform1f(fluxShader.GetUniformLocation("fluxMin"), minFlux );
				// Example: flux bounds of 0.98 and 1.0 give a scale of 50; equal bounds make this
				// float division infinite.
				gl.glUniform1f(fluxShader.GetUniformLocation("fluxScale"), 1/(maxFlux-minFlux) );
				vaFlux.Bind();
				// Only the first numValues samples are drawn, so a caller can show part of the
				// curve; the overload without a count draws all of them.
				gl.glDrawArrays(GL.GL_LINE_STRIP, 0, numValues);
				vaFlux.Release();
			fluxShader.Release();
		}
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glViewport(oldViewport.get(0), oldViewport.get(1), oldViewport.get(2), oldViewport.get(3));
	}

	//===========================================================================
	public void SetFlux(FloatBuffer lc, float minFlux, float maxFlux)
	{
		int num = lc.capacity();
		// A buffer with zero capacity is ignored, and the previous curve and bounds are kept.
		if (num<=0)
			return;
		
		vaFlux.Create(num);
		// Each vertex carries one float, the flux value, and the whole capacity of the buffer is
		// uploaded.
		vaFlux.SetArrayBuffer(0, GL.GL_FLOAT, 1, lc);
		this.minFlux = minFlux;
		this.maxFlux = maxFlux;
	}
	
	//===========================================================================
	public void SetFluxMin(float minFlux)
	{
		this.minFlux = minFlux;
	}
	
	//===========================================================================
	public void SetFluxMax(float maxFlux)
	{
		this.maxFlux = maxFlux;
	}
}
