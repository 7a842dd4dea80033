/*
 * Runs FramebufferObject, GLShader and VertexArray against one shared canvas that openCanvas
 * builds before any test and closeCanvas disposes after all of them. Each test hands a job to
 * withGL, which runs it on the canvas's GL thread with the context current. The job writes its
 * results into small arrays, because a lambda can only change objects it captures, not local
 * variables. The test then asserts on those arrays after withGL returns.
 */
package quaradex.java.oglview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.DebugGL4;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FramebufferObject, GLShader and VertexArray on a GLCanvas, used the way the transit program
 * uses them. Every GL call goes through DebugGL4, which throws on a GL error.
 */
public class OglviewTest 
{
   /**
    * Passes each 2D position straight to clip space, so coordinates from -1 to 1 span the whole
    * viewport.
    */
   private static final String VERT = "#version 330 \n"
         + "layout(location = 0) in vec2 pos; \n"
         + "void main() { gl_Position = vec4( pos, 0, 1 ); } \n";
   /**
    * Writes the uniform into the red channel only; the tests read back just that channel.
    */
   private static final String FRAG = "#version 330 \n"
         + "uniform float value; \n"
         + "layout(location = 0) out vec4 color; \n"
         + "void main() { color = vec4( value, 0, 0, 1 ); } \n";

   /**
    * Set only on the event thread in openCanvas and shared by every test in the class.
    */
   private static JFrame   frame;
   private static GLCanvas canvas;

   /**
    * Gives each test a fresh directory that is removed afterwards, so the saved PNG never outlives
    * its test.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @BeforeClass
   public static void openCanvas() throws Exception
   {
      // invokeAndWait blocks until the Swing components exist, so canvas is non-null in the loop
      // below.
      SwingUtilities.invokeAndWait( () -> {
         canvas = new GLCanvas( new GLCapabilities( GLProfile.getGL2GL3() ) );
         frame = new JFrame();
         frame.add( canvas );
         frame.setSize( 200, 200 );
         frame.setVisible( true );
      } );
      // Waits in 20 ms steps until the canvas is realized, so the first withGL finds a drawable to
      // run on.
      while ( !canvas.isRealized() )
         Thread.sleep( 20 );
   }

   @AfterClass
   public static void closeCanvas() throws Exception
   {
      SwingUtilities.invokeAndWait( () -> frame.dispose() );
   }

   /**
    * invoke(true, …) waits until the job has run with the context current; the runnable's true
    * return tells JOGL the content changed.
    */
   private static void withGL( Consumer<GL4> job )
   {
      canvas.invoke( true, d -> {
         job.accept( new DebugGL4( d.getGL().getGL4() ) );
         return true;
      } );
   }

   /**
    * Reads level 0 as GL_RED floats, one value per texel, so an 8 by 4 target gives 32 values; a
    * heap buffer is used so array() works.
    */
   private static float[] texels( GL4 gl, FramebufferObject fbo )
   {
      FloatBuffer buf = FloatBuffer.allocate( fbo.GetWidth() * fbo.GetHeight() );
      fbo.BindColorTexture();
      gl.glGetTexImage( GL4.GL_TEXTURE_2D, 0, GL4.GL_RED, GL4.GL_FLOAT, buf );
      fbo.UnbindTexture();
      return buf.array();
   }

   @Test
   public void testFloatFramebufferKeepsUnclampedValues()
   {
      float[][] out = new float[2][];
      int[] viewport = new int[4];
      withGL( gl -> {
         FramebufferObject fbo = new FramebufferObject( gl );
         assertTrue( fbo.Create( 8, 4, GL4.GL_R32F, GL4.GL_RED, GL4.GL_FLOAT ) );
         // An odd viewport is set before Enable, so the check on it below shows that Disable put
         // it back.
         gl.glViewport( 1, 2, 30, 40 );
         fbo.Enable();
         // 2.5 is out of the 0 to 1 range and survives only because the R32F format does not
         // clamp.
         gl.glClearColor( 2.5f, 0, 0, 0 );
         gl.glClear( GL4.GL_COLOR_BUFFER_BIT );
         gl.glClearColor( 0, 0, 0, 0 );
         fbo.Disable();
         gl.glGetIntegerv( GL4.GL_VIEWPORT, viewport, 0 );
         out[0] = texels( gl, fbo );
         // the color texture drawn over a second framebuffer
         FramebufferObject copy = new FramebufferObject( gl );
         copy.Create( 8, 4, GL4.GL_R32F, GL4.GL_RED, GL4.GL_FLOAT );
         copy.Enable();
         // Drawing the texture into a second float target shows that this draw path does not clamp
         // either.
         fbo.DrawColorTexture( 0 );
         copy.Disable();
         out[1] = texels( gl, copy );
         copy.Release();
         fbo.Release();
      } );
      // 8 × 4 = 32 texels.
      assertEquals( 32, out[0].length );
      for ( float f : out[0] )
         assertEquals( 2.5f, f, 0 );
      for ( float f : out[1] )
         assertEquals( 2.5f, f, 0 );
      assertEquals( "[1, 2, 30, 40]", java.util.Arrays.toString( viewport ) );
   }

   @Test
   public void testIncompleteAndReleasedFramebuffers()
   {
      boolean[] result = new boolean[4];
      float[][] out = new float[1][];
      withGL( gl -> {
         // a depth format cannot be a color attachment
         FramebufferObject bad = new FramebufferObject( gl );
         // Create must return false, not throw, when the framebuffer is incomplete.
         result[0] = bad.Create( 8, 8, GL4.GL_DEPTH_COMPONENT24, GL4.GL_DEPTH_COMPONENT, GL4.GL_FLOAT );
         result[1] = bad.Enable();
         bad.Disable();
         bad.Release();

         // names freed by Release and handed out again belong to the other framebuffer
         FramebufferObject fbo = new FramebufferObject( gl );
         fbo.Create( 8, 8 );
         fbo.Release();
         // Enable on a released framebuffer reports false.
         result[2] = fbo.Enable();
         // other is created after fbo's names were freed, so it may get those same names back.
         FramebufferObject other = new FramebufferObject( gl );
         other.Create( 8, 8, GL4.GL_R32F, GL4.GL_RED, GL4.GL_FLOAT );
         // Recreating fbo here must not touch other's objects; the 0.75 read back from other below
         // proves this.
         fbo.Create( 8, 8 );
         result[3] = other.Enable();
         gl.glClearColor( 0.75f, 0, 0, 0 );
         gl.glClear( GL4.GL_COLOR_BUFFER_BIT );
         gl.glClearColor( 0, 0, 0, 0 );
         other.Disable();
         out[0] = texels( gl, other );
         other.Release();
         fbo.Release();
      } );
      assertFalse( result[0] );
      assertFalse( result[1] );
      assertFalse( result[2] );
      assertTrue( result[3] );
      for ( float f : out[0] )
         assertEquals( 0.75f, f, 0 );
   }

   @Test
   public void testShaderDrawsVertexArray()
   {
      float[] sums = new float[2];
      int[] counts = new int[2];
      withGL( gl -> {
         FramebufferObject fbo = new FramebufferObject( gl );
         fbo.Create( 16, 16, GL4.GL_R32F, GL4.GL_RED, GL4.GL_FLOAT );
         GLShader shader = new GLShader( gl );
         assertTrue( shader.CreateProgramFromString( VERT, FRAG ) );
         VertexArray va = new VertexArray( gl );
         // A new VertexArray reports zero vertices before Create.
         counts[0] = va.GetNumVertices();

         // a triangle over the whole target from a heap buffer, then one over its lower-left
         // half from a direct buffer, in a new Create of the same array
         float[][] triangles = { { -1,-1, 3,-1, -1,3 }, { -1,-1, 1,-1, -1,1 } };
         for ( int t=0; t<2; t++ )
         {
            // Create is called again on the second pass, reusing the same object.
            va.Create( 3 );
            FloatBuffer data = t == 0 ? FloatBuffer.wrap( triangles[t] ) : Buffers.newDirectFloatBuffer( triangles[t] );
            va.SetArrayBuffer( 0, GL4.GL_FLOAT, 2, data );
            fbo.Enable();
            // Clears to the 0 color that earlier jobs restore after changing it.
            gl.glClear( GL4.GL_COLOR_BUFFER_BIT );
            shader.Bind();
            gl.glUniform1f( shader.GetUniformLocation( "value" ), 0.5f );
            va.Bind();
            gl.glDrawArrays( GL4.GL_TRIANGLES, 0, va.GetNumVertices() );
            va.Release();
            shader.Release();
            fbo.Disable();
            for ( float f : texels( gl, fbo ) )
               sums[t] += f;
         }
         counts[1] = va.GetNumVertices();
         shader.RemoveAllShaders();
         fbo.Release();
      } );
      assertEquals( 0, counts[0] );
      assertEquals( 3, counts[1] );
      // The oversized triangle covers all 16 × 16 = 256 texels, so the sum is 0.5 × 256 = 128.
      assertEquals( 0.5f * 256, sums[0], 0 );
      // the diagonal's texels go to one side or the other
      assertEquals( 0.5f * 128, sums[1], 0.5f * 16 );
   }

   @Test
   public void testShaderErrorsAreReportedNotThrown()
   {
      boolean[] created = new boolean[2];
      int[] location = new int[1];
      withGL( gl -> {
         GLShader shader = new GLShader( gl );
         // Removing the semicolon makes the fragment shader fail to compile.
         created[0] = shader.CreateProgramFromString( VERT, FRAG.replace( "value;", "value" ) );
         // A failed program has no uniforms, so the location is -1; Bind and Release below must
         // not throw under DebugGL4 either.
         location[0] = shader.GetUniformLocation( "value" );
         shader.Bind();
         shader.Release();
         // Missing shader files are reported as false, not thrown.
         created[1] = shader.CreateProgramFromFile( "missing.vert", "missing.frag" );
      } );
      assertFalse( created[0] );
      assertEquals( -1, location[0] );
      assertFalse( created[1] );
   }

   @Test
   public void testSaveColorTexture() throws Exception
   {
      File png = new File( tmp.getRoot(), "frame.png" );
      boolean[] saved = new boolean[1];
      withGL( gl -> {
         FramebufferObject fbo = new FramebufferObject( gl );
         fbo.Create( 16, 8 );
         fbo.Enable();
         // Opaque red, with the clear color reset afterwards so later tests still clear to 0.
         gl.glClearColor( 1, 0, 0, 1 );
         gl.glClear( GL4.GL_COLOR_BUFFER_BIT );
         gl.glClearColor( 0, 0, 0, 0 );
         fbo.Disable();
         saved[0] = fbo.SaveColorTexture( 0, png.getPath() );
         fbo.Release();
      } );
      assertTrue( saved[0] );
      BufferedImage img = ImageIO.read( png );
      assertEquals( 16, img.getWidth() );
      assertEquals( 8, img.getHeight() );
      // The mask drops alpha, so only the RGB value of red is compared.
      assertEquals( 0xFF0000, img.getRGB( 3, 5 ) & 0xFFFFFF );
   }
}
