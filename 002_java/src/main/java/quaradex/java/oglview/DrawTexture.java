/*
 * Draws a given 2D texture over the whole viewport. Construction compiles a small shader pair once
 * and builds a four-vertex unit square. Each Draw call binds that shader, puts the texture on unit
 * 0 and draws the square, then unbinds the shader and the texture. The matrix maps the square's
 * 0..1 coordinates to -1..1 clip space, and the same coordinates serve as texture coordinates, so
 * the whole texture covers the whole viewport.
 */
package quaradex.java.oglview;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL4;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class DrawTexture 
{
   private GL4          gl;
   private GLShader     shader      = null;
   private VertexArray  va          = null;
  
   private FloatBuffer  orthoMX;
  
   /**
    * Issues GL calls through init, so the GL4 context must be current when this object is built.
    */
   DrawTexture( GL4 _gl )
   {
      gl    = _gl;
      init();
   }
   
   /**
    * Only the first entry of texID is read. Texture unit 0 is made active and stays active
    * afterwards.
    */
   public void Draw( IntBuffer texID )
   {
     shader.Bind();
     gl.glUniformMatrix4fv( shader.GetUniformLocation("projMX"), 1, false, orthoMX);
     
     gl.glActiveTexture(GL.GL_TEXTURE0);
     gl.glBindTexture( GL.GL_TEXTURE_2D, texID.get(0) );
     gl.glUniform1i( shader.GetUniformLocation("tex"), 0);
     
     va.Bind();
     gl.glDrawArrays( GL4.GL_TRIANGLE_STRIP, 0, 4 );
     va.Release();
     
     shader.Release();
     gl.glBindTexture( GL.GL_TEXTURE_2D, 0 );
   }
   
   private void init()
   {
     shader = new GLShader(gl);
     shader.CreateProgramFromString( getVertexShader(), getFragShader() );

     // The corners are in triangle-strip order: (0,0), (1,0), (0,1), (1,1) gives two triangles
     // that together cover the unit square.
     float[] verts_plane = { 0,0, 1,0, 0,1, 1,1 };
     FloatBuffer fb_plane = Buffers.newDirectFloatBuffer( verts_plane );
     
     va = new VertexArray(gl);
     va.Create(4);
     va.SetArrayBuffer(0, GL4.GL_FLOAT, 2, fb_plane, GL4.GL_STATIC_DRAW);    
     
     // Column-major, as uploaded with transpose false: x' = 2x - 1 and y' = 2y - 1, so corner
     // (0,0) lands at (-1,-1) and corner (1,1) at (1,1).
     float[] pm = {2,0,0,0, 0,2,0,0, 0,0,-1,0, -1,-1,0,1};
     orthoMX = Buffers.newDirectFloatBuffer( pm );
   }
   
   private String getVertexShader()
   {
      String vsText = "";
          
      vsText += "#version 330 \n"
              + "layout(location = 0) in vec2 in_position; \n"  
              + "out vec2 texCoords; \n"
              + "uniform mat4 projMX; \n"
              + "void main() { \n"
              + "   vec4 vert = vec4(in_position,0,1); \n"
              + "   texCoords = vert.xy; \n"
              + "   gl_Position = projMX * vert; \n"
              + "}\n";
      return vsText;
   }
   
   //--------------------------------------------------------------------------------------------
   /// GLSL fragment shader.
   /// \return string containing the GLSL fragment shader code.
   private String getFragShader()
   {
      String fsText = "";

      fsText += "#version 330 \n"
              + "uniform sampler2D tex; \n"
              + "in vec2 texCoords; \n"
              + "layout(location = 0) out vec4 glFragColor; \n"
              + "void main() { \n"
              + "   glFragColor = texture2D(tex,texCoords); \n"
              + "}\n";
      return fsText;
   }
}
