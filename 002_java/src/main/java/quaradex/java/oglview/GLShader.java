/*
 * Builds and switches GLSL programs through a GL4 context. The two CreateProgramFromFile methods
 * read the source texts as UTF-8 and CreateProgramFromString takes them directly; both end in
 * createProgram, which first deletes the previous shaders and program, then compiles each present
 * stage, attaches it and links. A program id is stored only after a successful link, so after any
 * failed build program is 0 and GetUniformLocation returns -1. Bind and Release switch between
 * this program and program 0; every call must run on a thread where gl is current.
 */
package quaradex.java.oglview;

import com.jogamp.opengl.GL4;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * One GLSL program built from a vertex, an optional geometry and a fragment shader. Compile and
 * link errors are printed with their info log and not thrown, so that shaders can be mended and
 * reloaded while the program runs. While no program is linked, Bind uses program 0.
 */
public class GLShader 
{
   private GL4            gl;
   /**
    * 0 stands for no program.
    */
   private int            program = 0;
   /**
    * Shader objects made for the latest build, kept so RemoveAllShaders can delete them.
    */
   private List<Integer>  shaders = new ArrayList<Integer>();

   public GLShader( GL4 _gl )
   {
      gl = _gl;
   }

   public boolean CreateProgramFromFile( String vertFile, String fragFile )
   {
      return CreateProgramFromFile( vertFile, null, fragFile );
   }

   public boolean CreateProgramFromFile( String vertFile, String geomFile, String fragFile )
   {
      String[] names = { vertFile, geomFile, fragFile };
      String[] src   = new String[3];
      for ( int i=0; i<3; i++ )
      {
         // A null name skips that stage; the two-file form passes null for the geometry shader.
         if ( names[i] == null ) continue;
         try
         {
            src[i] = new String( Files.readAllBytes( Paths.get( names[i] ) ), StandardCharsets.UTF_8 );
         } catch ( IOException ioe )
         {
            System.err.println( "GLShader: cannot read " + names[i] );
            // A failed read returns before createProgram, so the previous program is left in
            // place.
            return false;
         }
      }
      return createProgram( src, names );
   }

   public boolean CreateProgramFromString( String vertSrc, String fragSrc )
   {
      String[] src   = { vertSrc, null, fragSrc };
      // No geometry stage here.
      String[] names = { "vertex shader string", null, "fragment shader string" };
      return createProgram( src, names );
   }

   public void Bind()
   {
      gl.glUseProgram( program );
   }

   public void Release()
   {
      gl.glUseProgram( 0 );
   }

   /**
    * Returns -1 while no program is linked, without asking GL.
    */
   public int GetUniformLocation( String name )
   {
      if ( program == 0 ) return -1;
      return gl.glGetUniformLocation( program, name );
   }

   public void RemoveAllShaders()
   {
      for ( int s : shaders )
         gl.glDeleteShader( s );
      shaders.clear();
      // Program 0 is never deleted, so a second call does nothing to GL.
      if ( program != 0 )
         gl.glDeleteProgram( program );
      program = 0;
   }

   private boolean createProgram( String[] src, String[] names )
   {
      // The old program is gone from here on, so a build that fails leaves program at 0.
      RemoveAllShaders();
      int[] types = { GL4.GL_VERTEX_SHADER, GL4.GL_GEOMETRY_SHADER, GL4.GL_FRAGMENT_SHADER };
      // Reused for the compile status of each stage and then for the link status.
      int[] status = { 0 };
      int prog = gl.glCreateProgram();
      for ( int i=0; i<3; i++ )
      {
         if ( src[i] == null ) continue;
         int s = gl.glCreateShader( types[i] );
         shaders.add( s );
         gl.glShaderSource( s, 1, new String[] { src[i] }, null, 0 );
         gl.glCompileShader( s );
         gl.glGetShaderiv( s, GL4.GL_COMPILE_STATUS, status, 0 );
         if ( status[0] == 0 )
         {
            System.err.println( "GLShader: cannot compile " + names[i] + ":\n" + infoLog( s, true ) );
            // Stops at the first stage that fails; shaders already made stay in the list until the
            // next RemoveAllShaders.
            gl.glDeleteProgram( prog );
            return false;
         }
         gl.glAttachShader( prog, s );
      }
      gl.glLinkProgram( prog );
      gl.glGetProgramiv( prog, GL4.GL_LINK_STATUS, status, 0 );
      if ( status[0] == 0 )
      {
         System.err.println( "GLShader: cannot link " + String.join( ", ", names ) + ":\n" + infoLog( prog, false ) );
         gl.glDeleteProgram( prog );
         return false;
      }
      // Stored only after the link succeeds.
      program = prog;
      return true;
   }

   private String infoLog( int id, boolean isShader )
   {
      int[] len = { 0 };
      if ( isShader ) gl.glGetShaderiv( id, GL4.GL_INFO_LOG_LENGTH, len, 0 );
      else            gl.glGetProgramiv( id, GL4.GL_INFO_LOG_LENGTH, len, 0 );
      // At least one byte, so the read works when GL reports an empty log.
      byte[] log = new byte[Math.max( len[0], 1 )];
      if ( isShader ) gl.glGetShaderInfoLog( id, log.length, len, 0, log, 0 );
      else            gl.glGetProgramInfoLog( id, log.length, len, 0, log, 0 );
      // len now holds the count GL wrote, not counting the terminating null, so only the message
      // is decoded.
      return new String( log, 0, len[0], StandardCharsets.UTF_8 );
   }
}
