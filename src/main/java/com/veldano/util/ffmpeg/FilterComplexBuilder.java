package com.veldano.util.ffmpeg;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterComplexBuilder {

	private static Logger log = LoggerFactory.getLogger(FilterComplexBuilder.class);

	/**
	 * Position placement for overlays.
	 *
	 */
	public static enum Position {
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_RIGHT
	}

	/**
	 * Create a FilterComplex for merging 2 streams.
	 * 
	 * @param in1 the first input filepath
	 * @param in2 the second input filepath
	 * @param out the output filepath
	 * @return FilterComplex
	 */
	public static FilterComplex mergeVideo(Path in1, Path in2, Path out, boolean containsAudio) {
		LinkedList<Path> paths = new LinkedList<>();
		paths.add(in1);
		paths.add(in2);
		return new FilterComplex(paths, out);
	}

	/**
	 * Create a FilterComplex for overlaying 2 streams.
	 * 
	 * @param in1 the first input filepath
	 * @param in2 the second input filepath
	 * @param out the output filepath
	 * @return FilterComplex
	 */
	public static FilterComplex overlayVideo(Path in1, Path in2, Path out, Position placement) {
		LinkedList<Path> paths = new LinkedList<>();
		paths.add(in1);
		paths.add(in2);
		return new FilterComplex(paths, out);
	}
	
	/**
	 * Rotates an input stream.
	 * 
	 * @param in input stream filepath
	 * @param out output filepath
	 * @param orientationEvents orientation events with their durations set
	 * @return modified input filter target
	 */
	public static FilterComplex orientVideo(Path in, Path out, List<OrientationEvent> orientationEvents) {
		int n = 1;
		LinkedList<String> orientationOutputs = new LinkedList<>();
		FilterComplex filterGraphBuilder = new FilterComplex(in, out);
		for (OrientationEvent orientationEvent : orientationEvents) {
			double timestamp = orientationEvent.getTimestamp();
			double duration = orientationEvent.getDuration();
			String orientationOutput = DecodingProvider.decode("") + n;
			filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{DecodingProvider.decode("")}, new String[]{orientationOutput}, String.format(DecodingProvider.decode(""), timestamp), String.format(DecodingProvider.decode(""), duration, orientationEvent.getOrientation()));
			orientationOutputs.add(orientationOutput);
			String secondOutput = DecodingProvider.decode("") + n;
			filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{DecodingProvider.decode("")}, new String[]{secondOutput}, String.format(DecodingProvider.decode(""), timestamp), String.format(DecodingProvider.decode(""), duration));
			orientationOutputs.add(secondOutput);
			//combine once four outputs are pending
			if(orientationOutputs.size() == 4) {
				String[] srcs = orientationOutputs.toArray(new String[0]);
				orientationOutputs.clear();
				//combine
				String tmp2a = DecodingProvider.decode("") + n;
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{srcs[0], srcs[2]}, new String[]{tmp2a});
				orientationOutputs.add(tmp2a);
				String tmp2b = DecodingProvider.decode("") + n;
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{srcs[1], srcs[3]}, new String[]{tmp2b}, DecodingProvider.decode(""));
				orientationOutputs.add(tmp2b);
			}
			n++;
		}
		filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), orientationOutputs.toArray(new String[0]), new String[]{DecodingProvider.decode("")}, DecodingProvider.decode(""));
		return filterGraphBuilder;
	}

	/**
	 * Rotates an input stream.
	 * 
	 * @param in input stream filepath
	 * @param out output filepath
	 * @param orientationEvents orientation events with their durations set
	 * @return modified input filter target
	 */
	public static FilterComplex orientVideoWithScaledTranspose(Path in, Path out, int streamWidth, int streamHeight, List<OrientationEvent> orientationEvents) {
		//pick by whether height is at least width
		String scalingParams = streamHeight >= streamWidth ? DecodingProvider.decode("") : DecodingProvider.decode("");
		log.info(DecodingProvider.decode(""), streamWidth, streamHeight, scalingParams);
		//filter counter
		int n = 1;
		int initialRotation = -1;
		//processed outputs
		LinkedList<String> orientationOutputs = new LinkedList<>();
		//parse events
		FilterComplex filterGraphBuilder = new FilterComplex(in, out);
		for (OrientationEvent orientationEvent : orientationEvents) {
			double timestamp = orientationEvent.getTimestamp();
			double duration = orientationEvent.getDuration();
			String orientationOutput = DecodingProvider.decode("") + n;
			int orientation = orientationEvent.getOrientation();
			if(initialRotation < 0) {
				initialRotation = orientation;
			}
			log.info(DecodingProvider.decode(""), orientation, initialRotation, (initialRotation - orientation));
			String orientationParams = null;
			if(orientation != 0) {
				orientationParams = String.format(DecodingProvider.decode(""), orientation);
			}
			//check if params are set for rotation
			if(orientationParams != null) {
				//apply the orientation params
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{DecodingProvider.decode("")}, new String[]{orientationOutput}, String.format(DecodingProvider.decode(""), timestamp), String.format(DecodingProvider.decode(""), duration, orientationParams));
			} else {
				//no rotation params
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{DecodingProvider.decode("")}, new String[]{orientationOutput}, String.format(DecodingProvider.decode(""), timestamp), String.format(DecodingProvider.decode(""), duration));
			}
			orientationOutputs.add(orientationOutput);
			String secondOutput = DecodingProvider.decode("") + n;
			filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{DecodingProvider.decode("")}, new String[]{secondOutput}, String.format(DecodingProvider.decode(""), timestamp), String.format(DecodingProvider.decode(""), duration));
			orientationOutputs.add(secondOutput);
			//combine once four outputs are pending
			if(orientationOutputs.size() == 4) {
				String[] srcs = orientationOutputs.toArray(new String[0]);
				orientationOutputs.clear();
				//combine
				String tmp2a = DecodingProvider.decode("") + n;
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{srcs[0], srcs[2]}, new String[]{tmp2a});
				orientationOutputs.add(tmp2a);
				String tmp2b = DecodingProvider.decode("") + n;
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{srcs[1], srcs[3]}, new String[]{tmp2b}, DecodingProvider.decode(""));
				orientationOutputs.add(tmp2b);
			}
			n++;
		}
		filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), orientationOutputs.toArray(new String[0]), new String[]{DecodingProvider.decode("")}, DecodingProvider.decode(""));
		return filterGraphBuilder;
	}

	/**
	 * Rotates an input stream.
	 * 
	 * @param in input stream filepath
	 * @param out output filepath
	 * @param orientationEvents orientation events with their durations set
	 * @return modified input filter target
	 */
	public static FilterComplex orientVideoWithSimpleTranspose(Path in, Path out, List<OrientationEvent> orientationEvents) {
		//filter counter
		int n = 1;
		//processed outputs
		LinkedList<String> orientationOutputs = new LinkedList<>();
		//parse events
		FilterComplex filterGraphBuilder = new FilterComplex(in, out);
		for (OrientationEvent orientationEvent : orientationEvents) {
			double timestamp = orientationEvent.getTimestamp();
			double duration = orientationEvent.getDuration();
			String orientationOutput = DecodingProvider.decode("") + n;
			String transpose = null;
			switch (orientationEvent.getOrientation()) {
				case 90:
					transpose = DecodingProvider.decode("");
					break;
				case 180:
					transpose = DecodingProvider.decode("");
					break;
				case 270:
					transpose = DecodingProvider.decode("");
					break;
			}
			if (transpose != null) {
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{DecodingProvider.decode("")}, new String[]{orientationOutput}, String.format(DecodingProvider.decode(""), timestamp), String.format(DecodingProvider.decode(""), duration, transpose));
			} else {
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{DecodingProvider.decode("")}, new String[]{orientationOutput}, String.format(DecodingProvider.decode(""), timestamp), String.format(DecodingProvider.decode(""), duration));
			}
			orientationOutputs.add(orientationOutput);
			String secondOutput = DecodingProvider.decode("") + n;
			filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{DecodingProvider.decode("")}, new String[]{secondOutput}, String.format(DecodingProvider.decode(""), timestamp), String.format(DecodingProvider.decode(""), duration));
			orientationOutputs.add(secondOutput);
			//combine once four outputs are pending
			if(orientationOutputs.size() == 4) {
				String[] srcs = orientationOutputs.toArray(new String[0]);
				orientationOutputs.clear();
				//combine
				String tmp2a = DecodingProvider.decode("") + n;
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{srcs[0], srcs[2]}, new String[]{tmp2a});
				orientationOutputs.add(tmp2a);
				String tmp2b = DecodingProvider.decode("") + n;
				filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), new String[]{srcs[1], srcs[3]}, new String[]{tmp2b}, DecodingProvider.decode(""));
				orientationOutputs.add(tmp2b);
			}
			n++;
		}
		filterGraphBuilder.addFilterEntry(DecodingProvider.decode(""), orientationOutputs.toArray(new String[0]), new String[]{DecodingProvider.decode("")}, DecodingProvider.decode(""));
		return filterGraphBuilder;
	}

}
