/*
 * Converts between Serializable objects and byte arrays using Java object streams. Both directions
 * log any failure through AWException and return null instead of throwing. Both close their
 * streams in finally blocks and ignore close errors.
 */
package com.cymenex.coffee;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils
{
	/**
	 * A null payload returns null without touching any stream. A payload that fails to serialize
	 * also yields null, after being logged.
	 */
	public static byte[] toByteArray(Serializable serializablePayload)
	{
		byte[] result = null;
		if (serializablePayload != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    ObjectOutput out = null;
		    try
		    {
		      out = new ObjectOutputStream(bos);   
		      out.writeObject(serializablePayload);
		      result = bos.toByteArray();
		    }
		    catch (Exception e)
		    {
		    	AWException.log(e);
		    }
		    finally
		    {
		      try
		      {
		        if (out != null)
		        {
		          out.close();
		        }
		      }
		      catch (IOException ex)
		      {
		      }
		      try
		      {
		        bos.close();
		      }
		      catch (IOException ex)
		      {
		      }
		    }
		}
		
		return result;
	}
	
	/**
	 * The result is null when decoding fails. A null array fails in the ByteArrayInputStream
	 * constructor, which runs before the try block, so that error is not caught here.
	 */
	public static Serializable fromByteArray(byte[] bytes)
	{
		Serializable result = null;
		
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInput in = null;
		try
		{
		  in = new ObjectInputStream(bis);
		  result = (Serializable)in.readObject();
		}
		catch (Exception e)
		{
			AWException.log(e);
		}
		finally
		{
		  try
		  {
		    bis.close();
		  }
		  catch (IOException ex)
		  {
		  }
		  try
		  {
		    if (in != null)
		    {
		      in.close();
		    }
		  }
		  catch (IOException ex)
		  {
		  }
		}
		
		return result;
	}
}
