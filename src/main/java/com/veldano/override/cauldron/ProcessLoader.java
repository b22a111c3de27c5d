/*
 * Wraps a class loaded by name so it can be driven through IProcess, forwarding each call by
 * reflection to one instance of that class. The constructor walks the methods ProcessLoader itself
 * declares and requires the loaded class to declare a method with the same name and parameter
 * types. It sorts each match into one of seven Method fields by name, then creates the instance.
 * Each method then invokes its stored Method on that instance. On any exception it logs at error
 * level and returns 0.
 */
package com.veldano.override.cauldron;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessLoader implements IProcess {
	
	
      protected static Logger log = LoggerFactory.getLogger(ProcessLoader.class);
     
	  private Object processor;
	  
	  /**
	   * These fields are set only in the constructor. One stays null if no declared method name
	   * maps to its slot, and then calls through it end in the catch block and return 0.
	   */
	  Method loadLibraryMethod = null;
	  Method openMethod = null;
	  Method brewMethod = null;
	  Method closeMethod = null;
	  Method writeMethod = null;
	  Method readMethod = null;
	  Method applyMethod = null;
	  
	  public ProcessLoader(String libclass) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException {

		Class<?> classToLoad = (Class<?>) Class.forName(libclass);
	    
	    // Because the loop runs over this class's own declared methods, each of the seven public
	    // methods here must also be declared by the loaded class. If one is missing,
	    // getDeclaredMethod throws NoSuchMethodException and construction fails.
	    for (Method method : ProcessLoader.class.getDeclaredMethods()) {
	    
	      Method meth = classToLoad.getDeclaredMethod(method.getName(), method.getParameterTypes());
	      // match the method name first by hash, then by its decoded name
	      String name = method.getName();
	      // slot -1 means no match, and the second switch then assigns nothing.
	      int slot = -1;
	      // The hash switch only narrows the candidates. The equals check inside each case
	      // confirms the name, because distinct strings can share a hash code.
	      switch (name.hashCode()) {
	      case -346568459:
	    	  if (name.equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	    		  slot = 0;
	    	  }
	    	  break;
	      case 3032322:
	    	  if (name.equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	    		  slot = 2;
	    	  }
	    	  break;
	      case 3417674:
	    	  if (name.equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	    		  slot = 1;
	    	  }
	    	  break;
	      case 3496342:
	    	  if (name.equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	    		  slot = 5;
	    	  }
	    	  break;
	      case 93029230:
	    	  if (name.equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	    		  slot = 6;
	    	  }
	    	  break;
	      case 94756344:
	    	  if (name.equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	    		  slot = 3;
	    	  }
	    	  break;
	      case 113399775:
	    	  if (name.equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	    		  slot = 4;
	    	  }
	    	  break;
	      default:
	    	  break;
	      }
	      // Maps each slot number to its field. For example, slot 3 stores the match into
	      // closeMethod.
	      switch (slot) {
	      case 0:	    	  
	    	  loadLibraryMethod = meth; 
	    	  break;
	      case 1:
	    	  openMethod = meth; 
	    	  break;
	      case 2:
	    	  brewMethod = meth; 
	    	  break;
	      case 3:
	    	  closeMethod = meth; 
	    	  break;
	      case 4:
	    	  writeMethod = meth; 
	    	  break;
	      case 5:
	    	  readMethod = meth; 
	    	  break;
	      case 6:
	    	  applyMethod = meth; 
	    	  break;
	      default:
	    	  break;
	      }
	    }
	    
	    // The instance is created only after all lookups succeed, so a missing method means no
	    // instance is ever built.
	    processor = classToLoad.newInstance();
	    
	    log.info(VideoProcessData$PreprocessorLoader.decode(""), libclass);	
	    
	  }
	
	  
	  public long loadLibrary(String name) {
		  
		  try {
			  
			  // catch (Exception) also covers a null Method (NullPointerException) and a result of
			  // the wrong boxed type (ClassCastException). Each of these returns 0.
			  return (long) loadLibraryMethod.invoke(processor, name);
			  
		  } catch(Exception e) {
			  // Logged with an empty message; the stack trace carries the detail.
			  log.error("", e);
              return 0;    
		  }
		  
	  }
	  
	  @Override
	  public long open(int width, int height, int format, int fps, int bpp, int threads) {
		  
		  try
			{	  	
				// The six int arguments are boxed into Integer before invoke, so the target method
				// must take int or Integer parameters in this order.
				return (long) openMethod.invoke(processor, width, height, format, fps, bpp, threads);
			} catch (Exception e)
			{	
				log.error("", e);
			}
			return 0; 
	  }
	  
	  @Override
	  public long brew(int flags, long id) {
		  
		  try {
				return (long) brewMethod.invoke(processor, flags, id);
				
			} catch (Exception e) {
				
                log.error("", e);
	            return 0;
			}
		  
	  }
	  
	  public long close(long id) {
		  
		  try {
				return (long) closeMethod.invoke(processor, id);
				
			} catch (Exception e) {
				
                log.error("", e);
	            return 0;
			}	  
	  }
		  
	  @Override
	  public int write(long id, byte[] data, byte[] segment, long id1) {
		  
		  try
			{
				// The two long arguments are boxed into Long, and the result is cast to int, so
				// the target must return an int value.
				return (int) writeMethod.invoke(processor, id, data, segment, id1);
			} catch (Exception e)
			{	
				log.error("", e);
			}
			return 0;
	  }
	  
	  @Override
	  public int read(byte[] data, byte[] segment, long id) {
		  
		  try
			{
				return (int) readMethod.invoke(processor, data, segment, id);
			} catch (Exception e)
			{	
				log.error("", e);
			}
			
			return 0; 
	  }
	  
	  @Override
	  public int apply(long id, String data, String something, long amount) {
		  
		  try
			{
				return (int) applyMethod.invoke(processor, id, data, something, amount);
			} catch (Exception e)
			{	
				log.error("", e);
			}
			 
			return 0;    
		  
	  }

}
