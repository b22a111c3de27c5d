package com.veldano.cluster.streams;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * A provisioned stream (gson object): context path, stream name, quality level, parameters, restrictions and
 * its primary and secondary ingests. The guid names the stream in its context, so all quality levels of one
 * stream share it.
 */
public class Provision {

	/**
	 * One Gson for all callers; Gson instances are thread-safe.
	 */
	private static final Gson gson = new Gson();

	private String contextPath;

	private String streamName;

	private int qualityLevel;

	private Map<String, Object> parameters;

	private Restrictions restrictions;

	private List<Ingest> primaries;

	private List<Ingest> secondaries;

	/**
	 * The guid leaves out the quality level, e.g. ("live", "cam1") gives "live/cam1" for every
	 * level.
	 */
	public static String makeGuid(String contextPath, String streamName) {
		return contextPath + '/' + streamName;
	}

	public static Gson getGson() {
		return gson;
	}

	/**
	 * Maps and restrictions are stored as passed, not copied. Primaries and secondaries stay null
	 * until their setters run.
	 */
	public static Provision build(String contextPath, String streamName, int qualityLevel, Restrictions restrictions, Map<String, Object> parameters) {
		Provision result = new Provision();
		result.contextPath = contextPath;
		result.streamName = streamName;
		result.qualityLevel = qualityLevel;
		result.restrictions = restrictions;
		result.parameters = parameters;
		return result;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getGuid() {
		return makeGuid(contextPath, streamName);
	}

	public int getQualityLevel() {
		return qualityLevel;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * Null until setPrimaries runs or gson fills the field.
	 */
	public List<Ingest> getPrimaries() {
		return primaries;
	}

	public void setPrimaries(List<Ingest> primaries) {
		this.primaries = primaries;
	}

	public void setSecondaries(List<Ingest> secondaries) {
		this.secondaries = secondaries;
	}

}
