/*
 * Wraps one OpenGL framebuffer whose color attachments are 2D textures and whose depth attachment
 * is a renderbuffer, a texture or nothing. Create frees whatever an earlier Create made and
 * records the size. It then builds the attachments at that size while the framebuffer is bound,
 * checks completeness and unbinds. Enable saves the current draw buffer, read buffer and viewport,
 * binds the framebuffer and routes drawing and reading to one color attachment. Disable unbinds
 * and puts the saved state back, so the two are called as a pair. Attachment names live in
 * attachColor and attachOther until Release frees them.
 */
package quaradex.java.oglview;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class FramebufferObject 
{
   /**
    * Records what kind of GL object backs an attachment slot; Release deletes only RENDERBUFFER
    * and TEXTURE entries, so slots in any other state are never deleted here.
    */
   public enum AttachmentState { UNKNOWN, DISABLED, RENDERBUFFER, TEXTURE, EXTERNAL_TEXTURE }
   
   /**
    * Formats for one color texture, handed to glTexImage2D; the defaults give an RGBA texture with
    * 8 bits per channel.
    */
   public class ColorAttachParams
   {
      public int                 internalFormat;
      public int                 format;
      public int                 type;
      
      public ColorAttachParams()
      {
         internalFormat = GL.GL_RGBA8;
         format         = GL.GL_RGBA;
         type           = GL.GL_UNSIGNED_BYTE;
      }
   };

   /**
    * Depth settings read by Create: state chooses a renderbuffer, a texture or no depth
    * attachment, and format is the internal format used for either.
    */
   public class DepthAttachParams
   {
      public int                 format;
      public AttachmentState     state;
      public int                 externalID;
      
      public DepthAttachParams()
      {
         format = GL.GL_DEPTH_COMPONENT24;
         state  = AttachmentState.RENDERBUFFER;
         externalID = 0;
      }
   };
   
   public class StencilAttachParams
   {
      public int                 format;
      public AttachmentState     state;
      
      public StencilAttachParams()
      {
         format = GL4.GL_STENCIL_INDEX;
         state  = AttachmentState.DISABLED;
      }
   };

   /// Structure to hold attachment state, and its id (either the texture id, or renderbuffer id).
   protected class AttachmentProps
   {
     /**
      * A one-element buffer because the GL gen and delete calls write and read names through a
      * buffer; 0 means no object, as GL never hands out name 0.
      */
     IntBuffer id;
     AttachmentState state;

     public AttachmentProps()
     {
        // Starts as name 0 in state UNKNOWN, which the switch in Release skips.
        id = IntBuffer.allocate(1);
        id.put(0,0);
        state = AttachmentState.UNKNOWN;
     }
  };
   
   
   /**
    * Indices into attachOther; Create and Release only ever mark the stencil slot DISABLED.
    */
   private final int ATTACH_IDX_DEPTH = 0;
   private final int ATTACH_IDX_STENCIL = 1;
   
   private GL4              gl;
   /**
    * Array form for glGenFramebuffers and glDeleteFramebuffers; fbo[0] is 0 whenever no
    * framebuffer exists.
    */
   private int              fbo[];
   private int              width, height;
   
   /**
    * Caller state captured by saveState in Enable and put back by Disable.
    */
   private IntBuffer        oldViewport;
   private IntBuffer        oldDrawBuffer;
   private IntBuffer        oldReadBuffer;
   
   /**
    * Null until the first Create, then one entry per color attachment in GL_COLOR_ATTACHMENT
    * order; Release empties it.
    */
   private List<AttachmentProps> attachColor = null;
   private AttachmentProps[]     attachOther = null;
   
   private DrawTexture  drawTex = null;
   
   
   /**
    * Only sets defaults; no framebuffer exists until Create. Building the DrawTexture issues GL
    * calls, so a context must be current here.
    */
   public FramebufferObject( GL4 _gl )
   {
      gl = _gl;
      
      fbo = new int[1];
      fbo[0] = 0;
      
      oldDrawBuffer = IntBuffer.allocate(1);
      oldReadBuffer = IntBuffer.allocate(1);
      // Defaults that Disable restores if it runs before any Enable has saved real values.
      oldDrawBuffer.put(0, GL.GL_FRONT);
      oldReadBuffer.put(0, GL.GL_FRONT);
      
      // Four ints, because glGetIntegerv with GL_VIEWPORT writes x, y, width and height into this
      // buffer.
      int vp[] = { 0, 0, 120, 100 };
      oldViewport = IntBuffer.wrap(vp);
      
      // create attachments.
      attachOther = new AttachmentProps[2];
      for ( int i=0; i<2; i++ )
         attachOther[i] = new AttachmentProps();
     
      drawTex = new DrawTexture(gl);
   }

   
   public boolean BindColorTexture()
   {
      return BindColorTexture(0);
   }

   /**
    * Binds the color texture at idx to GL_TEXTURE_2D on the active unit. Prints a message and
    * returns false for an index outside the list or a slot that is not a texture.
    */
   public boolean BindColorTexture( int idx )
   { 
       if ( idx >= 0 && idx < attachColor.size() ) 
       {
          if ( attachColor.get(idx).state == AttachmentState.TEXTURE  )
          {
             gl.glBindTexture(GL.GL_TEXTURE_2D, attachColor.get(idx).id.get(0));  
             return true;
          }
          else
          {
             System.err.println("FBO: The requested color attachment is no texture!");
          }
       }
       else
       {
          System.err.println("FBO: Color attachment number is out of range!");
       }
       return false;
   }

   public void BindDepthTexture()
   {
   }

   /**
    * One RGBA8 color texture plus a 24-bit depth renderbuffer; for example, Create(640, 480)
    * builds both at 640 by 480.
    */
   public boolean Create( int _width, int _height )
   {
       List<ColorAttachParams>  colorAttach = new ArrayList<ColorAttachParams>();
       ColorAttachParams        cap = new ColorAttachParams();
       cap.internalFormat = GL.GL_RGBA8;
       cap.format         = GL.GL_RGBA;
       cap.type           = GL.GL_UNSIGNED_BYTE;
       colorAttach.add( cap );

       DepthAttachParams dap = new DepthAttachParams();
       dap.format = GL.GL_DEPTH_COMPONENT24;
       dap.state  = AttachmentState.RENDERBUFFER;

       return Create(_width,_height,colorAttach,dap);
   }

   /**
    * Same as the two-argument form, but the single color texture takes the given internal format,
    * pixel format and pixel type.
    */
   public boolean Create(int width, int height, int colorInternalFormat, int colorFormat, int colorType )
   {
      List<ColorAttachParams>  colorAttach = new ArrayList<ColorAttachParams>();
      ColorAttachParams        cap = new ColorAttachParams();
      cap.internalFormat = colorInternalFormat;
      cap.format = colorFormat;
      cap.type = colorType;
      colorAttach.add(cap);
      
      DepthAttachParams dap = new DepthAttachParams();
      dap.format = GL.GL_DEPTH_COMPONENT24;
      dap.state  = AttachmentState.RENDERBUFFER;
      
      return Create(width,height,colorAttach,dap);
   }

   /**
    * Returns false without touching GL when either size is zero or negative; otherwise returns
    * whether the finished framebuffer is complete.
    */
   public boolean Create( int _width, int _height, 
                          List<ColorAttachParams> cap, DepthAttachParams dap )
   {
      if ( _width > 0 && _height > 0 )
      {
         // On the first call attachColor is still null, so Release returns at once.
         Release();        // first of all release all allocated memory.

         // Must come before the attachment steps, since createTexture and createRenderBuffer size
         // their storage from these fields.
         width  = _width;
         height = _height;

         // Generate framebuffer.
         gl.glGenFramebuffers( 1, fbo, 0 );
         // The attach calls below act on whichever framebuffer is bound, so this binding must stay
         // until isComplete.
         gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, fbo[0] );

         // create color attachment textures
         attachColor = new ArrayList<AttachmentProps>(cap.size());
         for ( int i=0;i<cap.size();i++ ) 
         {
            AttachmentProps prop = new AttachmentProps();
            prop.state = AttachmentState.TEXTURE;
            createTexture( prop.id, cap.get(i).internalFormat, cap.get(i).format, cap.get(i).type );         
            // Slot i goes to GL_COLOR_ATTACHMENT0 + i, so the third entry of cap lands on
            // GL_COLOR_ATTACHMENT2. GetMaxColorAttachments reports how many slots GL offers.
            gl.glFramebufferTexture2D( GL.GL_FRAMEBUFFER, 
                                       GL.GL_COLOR_ATTACHMENT0+i, 
                                       GL.GL_TEXTURE_2D, 
                                       prop.id.get(0), 0 );
            attachColor.add(prop);
         }

        // create depth texture
        switch ( dap.state ) {
            case RENDERBUFFER:
                createRenderBuffer( attachOther[ATTACH_IDX_DEPTH].id, dap.format );
                gl.glFramebufferRenderbuffer( GL.GL_FRAMEBUFFER, 
                                              GL.GL_DEPTH_ATTACHMENT, 
                                              GL.GL_RENDERBUFFER, 
                                              attachOther[ATTACH_IDX_DEPTH].id.get(0) );
                break;
               
            // A depth texture takes its internal format from dap and uses GL_DEPTH_COMPONENT with
            // float as its transfer format.
            case TEXTURE:
                createTexture( attachOther[ATTACH_IDX_DEPTH].id, dap.format, 
                               GL4.GL_DEPTH_COMPONENT, GL.GL_FLOAT );
                gl.glFramebufferTexture2D( GL.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT, GL.GL_TEXTURE_2D, 
                                           attachOther[ATTACH_IDX_DEPTH].id.get(0), 0 );
                break;

            // Any other state attaches no depth buffer, though that state is still recorded below.
            default:
                break;
         }
         // Release reads these states to decide what to delete, so they must match what was made
         // above.
         attachOther[ATTACH_IDX_DEPTH].state = dap.state;
         attachOther[ATTACH_IDX_STENCIL].state = AttachmentState.DISABLED;
         
         // Checked while this framebuffer is still bound, before the unbind below.
         boolean retval = isComplete();
         
         gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, 0 );

         return retval;
      }
      return false;
   }

   public boolean Create(int width, int height, int colorIntFormat, int colorFormat)
   {
      return false;
   }

   /**
    * Unbinds first, so the draw and read buffers restored next apply to the default framebuffer.
    * Restoring happens only while this object is valid.
    */
   public void Disable()
   {
      gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, 0 );
      if ( IsValid() )
      {
         gl.glViewport( oldViewport.get(0), oldViewport.get(1),
                        oldViewport.get(2), oldViewport.get(3) );

         gl.glDrawBuffer( oldDrawBuffer.get(0) );
         gl.glReadBuffer( oldReadBuffer.get(0) );
      }
   }

   
   /**
    * Draws the chosen color texture over the current viewport through DrawTexture; colorAttach
    * must be a valid index into the color list.
    */
   public void DrawColorTexture( int colorAttach )
   {
      drawTex.Draw( attachColor.get(colorAttach).id );
   }

   public void DrawDepthTexture()
   {
   }

   
   public boolean Enable()
   {
      return Enable(0);
   }
   
   /**
    * Prints a message and returns false when the framebuffer is not valid; nothing is saved or
    * bound in that case.
    */
   public boolean Enable(int colorAttach )
   {
      if ( !IsValid() ) 
      {
         System.err.println("FBO: cannot enable!");
         return false;
      }

      // Saved before binding, so that Disable restores the caller's values rather than this
      // framebuffer's.
      saveState();
     
      gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, fbo[0] );
      
      // With no color attachments, drawing and reading are both turned off.
      if ( attachColor.size() < 1 ) 
      {
         gl.glDrawBuffer( GL.GL_NONE );
         gl.glReadBuffer( GL.GL_NONE );
      } 
      else 
      {
         if ( colorAttach >= attachColor.size() ) 
         {
               System.err.println("FBO: Illegal color attachment id!" );
               return false;
         }
         // For example, colorAttach 1 directs both drawing and reading to GL_COLOR_ATTACHMENT1.
         gl.glDrawBuffer( GL.GL_COLOR_ATTACHMENT0 + colorAttach );
         gl.glReadBuffer( GL.GL_COLOR_ATTACHMENT0 + colorAttach );
      }

      // Rendering covers the whole attachment, for example 0, 0, 640, 480 after Create(640, 480).
      gl.glViewport( 0, 0, width, height );

      return true;
   }
   
   public boolean EnableMultiplev()
   {
      return false;
   }

   public int GetNumColorAttachments()
   {
       return attachColor.size(); 
   }

   /**
    * Returns 0, which names no texture, for a null list or an index out of range.
    */
   public int GetColorTextureID( int colorAttach )
   {
       if ( attachColor != null && colorAttach >= 0 && colorAttach < attachColor.size() )
           return attachColor.get(colorAttach).id.get(0); 
       return 0;
   }

   /**
    * Returns the stored depth name whatever its kind, so after a RENDERBUFFER Create this is a
    * renderbuffer name.
    */
   public int GetDepthTextureID()
   {
       if ( attachOther[ATTACH_IDX_DEPTH] != null )
           return attachOther[ATTACH_IDX_DEPTH].id.get(0); 
       return 0;
    }

    public int GetMaxColorAttachments()
    {
        IntBuffer mca = IntBuffer.allocate(1);
        gl.glGetIntegerv( GL4.GL_MAX_COLOR_ATTACHMENTS, mca ); 
        return mca.get(0);
    }

    public int GetID()
    {
        return fbo[0];
    }

    public int GetHeight()
    {
        return height;
    }

    public int GetWidth()
    {
        return width;
    }

    public boolean IsValid()
    {
        // isComplete tests the framebuffer currently bound to GL_FRAMEBUFFER, so this one is
        // bound for the check and the caller's binding restored.
        if ( attachColor.size() > 0 )
        {
            IntBuffer oldFbo = IntBuffer.allocate(1);
            gl.glGetIntegerv( GL.GL_FRAMEBUFFER_BINDING, oldFbo );
            gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, fbo[0] );
            boolean complete = isComplete();
            gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, oldFbo.get(0) );
            return complete;
        }
        // A framebuffer with no color attachments counts as not valid.
        return false;
    }
   
    /**
     * Returns at once before the first Create. Each name is deleted only if GL still reports it as
     * an object of the recorded kind. Every slot ends DISABLED, and fbo[0] and the size end at 0.
     */
    public void Release()
   {
       if ( attachOther == null || attachColor == null ) return;
       
       for (int i=0;i<2;i++) 
       {
          switch ( attachOther[i].state) {
            case RENDERBUFFER:
               if ( gl.glIsRenderbuffer( attachOther[i].id.get(0)) )
                  gl.glDeleteRenderbuffers( 1, attachOther[i].id );
               break;
            case TEXTURE:
               if ( gl.glIsTexture( attachOther[i].id.get(0) ) )
                  gl.glDeleteTextures( 1, attachOther[i].id);
               break;
             default:
                break;
          };
          attachOther[i].state = AttachmentState.DISABLED;
       }

       for (int i=0;i<attachColor.size();i++) 
       {
         switch ( attachColor.get(i).state )
         {
            case TEXTURE:
               if( gl.glIsTexture( attachColor.get(i).id.get(0)) )
                  gl.glDeleteTextures(1,attachColor.get(i).id );
               break;
            default:
               break;
         };
       }

       // Cleared, so a later Release deletes no stale names that GL may have handed out again.
       attachColor.clear();

       // glIsFramebuffer is false for name 0, so a framebuffer that was never created is not
       // deleted.
       if( gl.glIsFramebuffer( fbo[0] ) )
          gl.glDeleteFramebuffers( 1, fbo, 0 );
       fbo[0] = 0;

       width = height = 0;
   }

    public boolean SetColorTexture()
   {
      return false;
   }
   
    /**
     * Save a color texture using JOGL texture utils
     * @param idx index of the texture to save
     * @param filename file name as string
     * @return true for success
     */
    
    public boolean SaveColorTexture( int idx, String filename )
    {
        if ( idx >= 0 && idx < attachColor.size() )
        {
            // Wraps the existing GL name in a JOGL Texture of the framebuffer's size, so that
            // TextureIO can write it out.
            Texture tex = new Texture( attachColor.get(idx).id.get(0), false,
            GL.GL_TEXTURE_2D, width, height, width, height, false );
            try 
            {
                TextureIO.write( tex, new File(filename) );
                return true;
            } catch ( IOException ioe )
            { 
                System.err.println("Cannot save color texture!");
            }            
        }
        return false;
    }
   
    public void UnbindTexture()
    {
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
    }
    
/**
 * Create an empty render buffer.
 * @param outID
 * @param format 
 */    
       
    protected void createRenderBuffer( IntBuffer outID, int format )
    {
        // Leaves the new renderbuffer bound. Storage is width by height, so the size fields must
        // already be set.
        gl.glGenRenderbuffers(1,outID);
        gl.glBindRenderbuffer( GL.GL_RENDERBUFFER, outID.get(0) );
        gl.glRenderbufferStorage( GL.GL_RENDERBUFFER, format, width, height);
    }
    
/**
 * Create an empty texture for the framebuffer.
 * @param outID
 * @param internalFormat
 * @param format
 * @param type 
 */    
      
    protected void createTexture( IntBuffer outID, int internalFormat, int format, int type )
    {
        IntBuffer oldID = IntBuffer.allocate(1);
        // The current binding is saved so that building the texture does not disturb the caller's
        // bound texture.
        gl.glGetIntegerv( GL.GL_TEXTURE_BINDING_2D, oldID );
        
        gl.glGenTextures( 1, outID );
        gl.glBindTexture( GL.GL_TEXTURE_2D, outID.get(0) );
        // Nearest filtering with no mipmap filter, so the single level 0 allocated below is enough
        // for the texture to be sampled.
        gl.glTexParameteri( GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameteri( GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
        
        // Null data allocates width by height storage without uploading any pixels; format and
        // type must still form a valid pair for internalFormat.
        gl.glTexImage2D( GL.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, null );
        
        // Falls back to 0 when the saved name is no longer a texture.
        if ( gl.glIsTexture( oldID.get(0) ) )
           gl.glBindTexture( GL.GL_TEXTURE_2D, oldID.get(0) );
        else
          gl.glBindTexture( GL.GL_TEXTURE_2D, 0 );
    }
    
/**
 * Check for framebuffer status.
 * @return true if framebuffer is complete.
 */
      
    protected boolean isComplete()
   {
       // Tests whatever is bound to GL_FRAMEBUFFER, so callers bind this framebuffer first.
       int status = gl.glCheckFramebufferStatus( GL.GL_FRAMEBUFFER );
       
       switch( status ) {
         case GL4.GL_FRAMEBUFFER_COMPLETE:
            return true;
         case GL4.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
            System.err.println("FBO: incomplete attachment.");
            return false;
            
         case GL4.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
            System.err.println("FBO: no buffers are attached to the FBO.");
            return false;
         case GL4.GL_FRAMEBUFFER_UNSUPPORTED:
            System.err.println("FBO: combination of internal buffer formats is not supported.");
            return false;
         case GL4.GL_FRAMEBUFFER_UNDEFINED:
            System.err.println("FBO: undefined");
            return false;
         case GL4.GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE:
            System.err.println("FBO: number of samples or the value for ... does not match.");
            return false;
         // Any other status code also counts as incomplete, with no message.
         default:
            return false;
       }
   }
   
/**
 * Read pixels back.
 * @param id
 * @param format
 * @param type
 * @param outData 
 */
      
    protected void readTexture( int id, int format, int type, Buffer outData )
    {
        IntBuffer oldTexID    = IntBuffer.allocate(1);
        gl.glGetIntegerv( GL.GL_TEXTURE_BINDING_2D, oldTexID );
        
        gl.glBindTexture( GL.GL_TEXTURE_2D, id );
        // outData must hold the whole level 0 image; for example, a 640 by 480 texture read as
        // GL_RGBA with GL_UNSIGNED_BYTE needs 640*480*4 = 1,228,800 bytes.
        gl.glGetTexImage( GL.GL_TEXTURE_2D, 0, format, type, outData );

        gl.glBindTexture( GL.GL_TEXTURE_2D, oldTexID.get(0) );
    }
   
    protected void saveState()
    {
       // One scratch buffer serves both single-value queries, because each value is copied out
       // before the next query overwrites it.
       IntBuffer tmp = IntBuffer.allocate(1);
       gl.glGetIntegerv( GL4.GL_DRAW_BUFFER, tmp );
       oldDrawBuffer.put(0, tmp.get(0) );
       gl.glGetIntegerv( GL4.GL_READ_BUFFER, tmp );
       oldReadBuffer.put(0, tmp.get(0) );
       // Writes four values straight into oldViewport, which holds exactly four ints.
       gl.glGetIntegerv( GL.GL_VIEWPORT, oldViewport );
    }
}
