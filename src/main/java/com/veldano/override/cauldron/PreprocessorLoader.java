/*
 * Exposes a processor class named at runtime through the MIRVPreprocessor interface by calling
 * into it with reflection. The constructor loads that class and, for each method MIRVPreprocessor
 * declares, looks up a method with the same name and parameter types. It files each match into one
 * of five Method fields by comparing its name with decoded strings, then creates one instance
 * through the no-argument constructor. Each interface method forwards its arguments to its stored
 * Method on that instance. On a reflective failure it logs a warning and returns 0.
 */
package com.veldano.override.cauldron;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreprocessorLoader implements MIRVPreprocessor{
      /**
       * The logger is keyed on ProcessLoader.class, so this class's messages appear under that
       * logger's name.
       */
      protected static Logger log = LoggerFactory.getLogger(ProcessLoader.class);
     
	  /**
	   * The single instance built in the constructor; every forwarded call runs on it.
	   */
	  private Object processor;
	  private String processorClass;
	  
	  /**
	   * Each Method field stays null unless some interface method's name matches its branch. A
	   * call through a null field throws NullPointerException, which the narrow catch clauses
	   * below do not handle.
	   */
	  Method openMethod = null;
	  Method closeMethod = null;
	  Method writeMethod = null;
	  Method applyMethod = null;
	  Method startMethod = null;
	  
	  public PreprocessorLoader(String libclass) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, SecurityException {

		processorClass = libclass;
		
		// Class.forName loads and initializes the class and throws ClassNotFoundException if it
		// cannot be found.
		Class<?> classToLoad = (Class<?>) Class.forName(libclass);
	    
	    // getDeclaredMethod only finds methods the loaded class declares itself, so an inherited
	    // implementation makes the constructor throw NoSuchMethodException.
	    for (Method method : MIRVPreprocessor.class.getDeclaredMethods()) {
	    
	      Method meth = classToLoad.getDeclaredMethod(method.getName(), method.getParameterTypes());
	      
	          if(method.getName().equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	        	  openMethod = meth;
	          }
	          else if(method.getName().equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	        	  closeMethod = meth; 
	          }
	          else if(method.getName().equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	        	  writeMethod = meth; 
	          }
	          else if(method.getName().equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	        	  applyMethod = meth; 
	          }
	          else if(method.getName().equals(VideoProcessData$PreprocessorLoader.decode(""))) {
	        	  startMethod = meth; 
	          }
	        }
	    
	    // newInstance needs an accessible no-argument constructor; any failure here propagates out
	    // of this constructor.
	    processor = classToLoad.newInstance();
	    
	    log.info(VideoProcessData$PreprocessorLoader.decode(""), processorClass);	
	    
	  }
	
	 public long open(int fps ) {
		 try {
			// invoke boxes fps, and the cast unboxes the result. A non-Long return value throws
			// ClassCastException, which is not caught here.
			return (long) openMethod.invoke(processor, fps);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {	
			log.warn(VideoProcessData$PreprocessorLoader.decode(""), e);
		}
		return 0;
	 }
	 
	 public long start(long flags) {
		 try
			{
				return (long) startMethod.invoke(processor, flags);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{	
				log.warn(VideoProcessData$PreprocessorLoader.decode(""), e);
			}
			return 0;  
	 }
	 
	 /**
	  * Synchronized so that two concurrent closes cannot both invoke the target; the second one
	  * sees the cleared field and returns 0.
	  */
	 public synchronized long close(long id) {
		 try
			{
			 if(closeMethod == null) {
				 return 0;
			 }
				long r = (long) closeMethod.invoke(processor, id);				
				// Clearing the Method only after a successful invoke makes later closes return 0
				// without calling the target. A failed close leaves the field set, so it can be
				// tried again.
				closeMethod = null;
				return r;
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{	
				log.warn(VideoProcessData$PreprocessorLoader.decode(""), e);
			}
			return 0;	
	 }
	 
	 /**
	  * The result is cast to int, so the target method must return an int or Integer.
	  */
	 public int write(Object config, long imagePtr, byte[] data, long size) {
		 try
			{
				return (int) writeMethod.invoke(processor, config, imagePtr, data, size);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{	
				log.warn(VideoProcessData$PreprocessorLoader.decode(""), e);
			}
			return 0;  
	 }
	 
	 public int apply(int frameType, String fileName, String fileType, long imageID) {
		 try
			{
				// frameType and imageID are boxed into Integer and Long before the call.
				return (int) applyMethod.invoke(processor, frameType, fileName, fileType, imageID);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
			{	
				log.warn(VideoProcessData$PreprocessorLoader.decode(""), e);
			}
			return 0; 
	 }
	 
	public String getProcessorClass() {
		return processorClass;
	}

}
