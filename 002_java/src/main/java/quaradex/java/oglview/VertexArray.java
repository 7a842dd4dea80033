/*
 * Owns one vertex array object and the buffers fed into it through a GL4 context. Create makes the
 * array and fixes the vertex count; each SetArrayBuffer then copies that many vertices of one
 * attribute into a new buffer and records it in the array, so Create must come first. Bind and
 * Release switch the array on and off for drawing.
 */
package quaradex.java.oglview;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL4;

import java.nio.FloatBuffer;

/**
 * A vertex array object of numVertices vertices with one buffer per attribute index. A new Create
 * frees the arrays of the earlier one.
 */
public class VertexArray 
{
   private GL4   gl;
   /**
    * 0 until the first Create; a nonzero value means there are arrays to delete.
    */
   private int   vao[]     = { 0 };
   private int   buffers[] = new int[0];
   private int   numVertices = 0;

   public VertexArray( GL4 _gl )
   {
      gl = _gl;
   }

   public void Create( int _numVertices )
   {
      if ( vao[0] != 0 )
      {
         gl.glDeleteBuffers( buffers.length, buffers, 0 );
         gl.glDeleteVertexArrays( 1, vao, 0 );
      }
      // Cleared so buffers from the old array are not deleted twice.
      buffers = new int[0];
      gl.glGenVertexArrays( 1, vao, 0 );
      numVertices = _numVertices;
   }

   public void SetArrayBuffer( int index, int type, int size, FloatBuffer data )
   {
      SetArrayBuffer( index, type, size, data, GL4.GL_STATIC_DRAW );
   }

   /**
    * Holds numVertices x size values of data, read from index 0 on, as attribute index.
    */
   public void SetArrayBuffer( int index, int type, int size, FloatBuffer data, int usage )
   {
      // Copies exactly numVertices × size values with absolute reads, so data must hold at least
      // that many and its position is left as it was.
      FloatBuffer vals = Buffers.newDirectFloatBuffer( numVertices*size );
      for ( int i=0; i<numVertices*size; i++ )
         vals.put( i, data.get(i) );

      // Grows the id array by one and writes the new buffer name into its last slot.
      buffers = java.util.Arrays.copyOf( buffers, buffers.length + 1 );
      gl.glGenBuffers( 1, buffers, buffers.length - 1 );

      // The attribute setup below is stored in the array only while it is bound; both bindings are
      // cleared afterwards.
      gl.glBindVertexArray( vao[0] );
      gl.glBindBuffer( GL4.GL_ARRAY_BUFFER, buffers[buffers.length - 1] );
      // The byte count is computed as a long and is numVertices × size × 4.
      gl.glBufferData( GL4.GL_ARRAY_BUFFER, (long) numVertices*size*Buffers.SIZEOF_FLOAT, vals, usage );
      // Stride and offset 0: values are packed tightly from the start of the buffer.
      gl.glVertexAttribPointer( index, size, type, false, 0, 0 );
      gl.glEnableVertexAttribArray( index );
      gl.glBindVertexArray( 0 );
      gl.glBindBuffer( GL4.GL_ARRAY_BUFFER, 0 );
   }

   public void Bind()
   {
      gl.glBindVertexArray( vao[0] );
   }

   public void Release()
   {
      gl.glBindVertexArray( 0 );
   }

   public int GetNumVertices()
   {
      return numVertices;
   }
}
