/*
 * Keeps one process-wide map of stream provisions keyed by a guid built from context path and
 * stream name, and answers provision, quality level and region lookups from it. Because the map is
 * static, the JSON-driven static methods, every instance and the prewire load all share the same
 * entries. When no entry matches, strict modeling chooses between a null or zero answer and one
 * derived by splitting the stream name on the configured separator.
 */
package com.veldano.override.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldano.cluster.streams.Ingest;
import com.veldano.cluster.streams.ProfileLevelResolver;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.cluster.streams.Restrictions;
import com.veldano.cluster.streams.RestrictorEval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.util.CopyOnWriteMap;
import org.red5.server.api.IConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class ProvisionResolverService implements ProfileLevelResolver, ProvisionIndex, RestrictorEval, InitializingBean {

	private static Logger log = LoggerFactory.getLogger(ProvisionResolverService.class);
	
	public static final String CALL_PROVISION_CREATE = StreamSubscriberState$StreamSubscriberStateListener.decryptString("");
	
	public static final String CALL_PROVISION_READ = StreamSubscriberState$StreamSubscriberStateListener.decryptString("");
	
	public static final String CALL_PROVISION_UPDATE = StreamSubscriberState$StreamSubscriberStateListener.decryptString("");
	
	public static final String CALL_PROVISION_DELETE = StreamSubscriberState$StreamSubscriberStateListener.decryptString("");

	/**
	 * Building this instance during class initialization runs the constructor, which registers it
	 * in all three registries; any instance built elsewhere, such as by Spring, registers as well.
	 */
	public static final ProvisionResolverService INSTANCE = new ProvisionResolverService();
	
	/**
	 * Shared by all instances; a repeated guid replaces the earlier provision instead of adding a
	 * second one.
	 */
	private static CopyOnWriteMap<String, Provision> provisions = new CopyOnWriteMap<>();
	
	/**
	 * Separator between a stream's base name and its trailing quality level; getLevel's split
	 * treats it as a regular expression, while resolveProvision's contains and lastIndexOf treat
	 * it as literal text.
	 */
	private String spliteration = StreamSubscriberState$StreamSubscriberStateListener.decryptString("");

	/**
	 * Returned by getRestriction and placed as the only region in each synthesized provision's
	 * restrictions.
	 */
	private String region = StreamSubscriberState$StreamSubscriberStateListener.decryptString("");
	
	/**
	 * When true, lookups that find no stored provision give level 0 and a null provision instead
	 * of parsing the stream name.
	 */
	private boolean strictModeling;
	
	/**
	 * Provisions from bean configuration, loaded into the shared map by afterPropertiesSet.
	 */
	private List<Provision> prewire;

	public ProvisionResolverService() {
		ProvisionIndex.providers.add(this);
		ProfileLevelResolver.levelResolvers.add(this);
		RestrictorEval.restrictions.add(this);
	}
	
	public static void ProvisionClear() {
		Iterator<Map.Entry<String, Provision>> providerIt = provisions.entrySet().iterator();
		while(providerIt.hasNext()) {
			providerIt.next();
			providerIt.remove();
		}
	}

	/**
	 * Each array element supplies a context path and a stream name, which rebuild the same guid
	 * used as the map key; guids not in the map are ignored.
	 */
	public static List<Provision> provisionDelete(JsonObject json) {
		List<Provision> result = new ArrayList<>();
		if(json.has(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""))) {
			Iterator<JsonElement> jsonIt = json.get(StreamSubscriberState$StreamSubscriberStateListener.decryptString("")).getAsJsonArray().iterator();
			while(jsonIt.hasNext()) {
				JsonElement item =  jsonIt.next();
				JsonObject pojo = item.getAsJsonObject();
				String guid = Provision.makeGuid(pojo.get(StreamSubscriberState$StreamSubscriberStateListener.decryptString("")).getAsString(), pojo.get(StreamSubscriberState$StreamSubscriberStateListener.decryptString("")).getAsString());
				if(provisions.containsKey(guid)) {
					provisions.remove(guid);
				}
			}
		} 
		if(result.isEmpty())
			return null;
		else
			return result;
	}
	
	/**
	 * Shares the create path, so an entry under the same guid is overwritten and both calls act as
	 * upserts.
	 */
	public static List<Provision> provisionUpdate(JsonObject json) {
		return provisionCreate(json);
	}
	
	/**
	 * Without the expected array key the JSON is ignored and an empty list is returned; otherwise
	 * each element is parsed with Provision's Gson, stored, and returned in input order.
	 */
	public static List<Provision> provisionCreate(JsonObject json) {
		log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), json.toString());
		List<Provision> result = new ArrayList<>();
		if(json.has(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""))) {
			Iterator<JsonElement> jsonIt = json.get(StreamSubscriberState$StreamSubscriberStateListener.decryptString("")).getAsJsonArray().iterator();
			while(jsonIt.hasNext()) {
				JsonElement item =  jsonIt.next();
				Provision pojo = Provision.getGson().fromJson(item, Provision.class);
				provisions.put(Provision.makeGuid(pojo.getContextPath(), pojo.getStreamName()), pojo);
				result.add(pojo);
				log.info(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), pojo.getGuid(), pojo.getContextPath(), pojo.getStreamName());
			}
		} 
		return result;
	}

	/**
	 * Every connection gets the configured region regardless of its properties.
	 */
	@Override
	public String getRestriction(IConnection connection) {
		return region;
	}

	/**
	 * Stored provisions are checked first by their own guid; only on a miss outside strict mode is
	 * the name parsed. With separator "_", "live_3" gives 3, "live_hd" gives 0 through the caught
	 * NumberFormatException, and "live" gives 0 because it has fewer than two segments.
	 */
	@Override
	public int getLevel(String contextPath, String streamName) {
		String guid = Provision.makeGuid(contextPath, streamName);
		Iterator<Map.Entry<String, Provision>> providerIt = provisions.entrySet().iterator();
		while(providerIt.hasNext()) {
			Map.Entry<String, Provision> entry = providerIt.next();
			if(entry.getValue().getGuid().equals(guid))
				return entry.getValue().getQualityLevel();
		}
		
		if(strictModeling)
			return 0;
		// the quality level is the last segment of the stream name
		String[] segments = streamName.split(spliteration);
		if(segments.length < 2) 
			return 0;
		int result = 0;
		try {
			result = Integer.parseInt(segments[segments.length - 1]);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	/**
	 * Both modes scan for a provision whose context path and stream name rebuild the requested
	 * guid; on a miss, strict mode returns null and the other mode synthesizes one. A positive
	 * level with the separator present strips the last segment, so with "_" the name "live_3"
	 * becomes stream "live" at level 3; other names stay whole at level 0. Synthesized provisions
	 * carry the region, an empty parameter map and empty ingest lists, and are never stored.
	 */
	@Override
	public Provision resolveProvision(String contextPath, String streamName) {
		String guid = Provision.makeGuid(contextPath, streamName);
		log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""),contextPath,streamName,strictModeling,guid);
		if(strictModeling) {
			Iterator<Map.Entry<String, Provision>> providerIt = provisions.entrySet().iterator();
			while(providerIt.hasNext()) {
				Map.Entry<String, Provision> entry = providerIt.next();
				String entryGuid = Provision.makeGuid(entry.getValue().getContextPath(), entry.getValue().getStreamName());
				log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""),guid,entryGuid,guid.equals(entryGuid));
				if(entryGuid.equals(guid))
					return entry.getValue();
			}
			log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""),guid);
			return null;
		} else {
			Iterator<Map.Entry<String, Provision>> providerIt = provisions.entrySet().iterator();
			while(providerIt.hasNext()) {
				Map.Entry<String, Provision> entry = providerIt.next();
				String entryGuid = Provision.makeGuid(entry.getValue().getContextPath(), entry.getValue().getStreamName());
				log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""),guid,entryGuid);
				if(entryGuid.equals(guid))
					return entry.getValue();
			}
			log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""));
		}

		int quality = getLevel(contextPath, streamName);
		if(quality > 0 && streamName.contains(spliteration)) {
			Provision result = Provision.build(contextPath, streamName.substring(0,streamName.lastIndexOf(spliteration)), quality, Restrictions.build(false, new String[]{region}), new HashMap<>());
			List<Ingest> primaries = new ArrayList<>();
			List<Ingest> secondaries = new ArrayList<>();
			result.setPrimaries(primaries);
			result.setSecondaries(secondaries);
			return result;
		} else {
			Provision result = Provision.build(contextPath, streamName, 0, Restrictions.build(false, new String[]{region}), new HashMap<>());
			List<Ingest> primaries = new ArrayList<>();
			List<Ingest> secondaries = new ArrayList<>();
			result.setPrimaries(primaries);
			result.setSecondaries(secondaries);
			return result;
		}
	}

	@Override
	public Provision getProvisionForNode(String node, int nodeGroupLma, String guid, String contextPath) {
		return null;
	}

	@Override
	public Provision getProvisionForPublisher(String contextPath, String streamName) {
		return resolveProvision(contextPath, streamName);
	}

	public String getSpliteration() {
		return spliteration;
	}

	public void setSpliteration(String spliteration) {
		log.info(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), spliteration);
		this.spliteration = spliteration;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean isStrictModeling() {
		return strictModeling;
	}

	public void setStrictModeling(boolean strictModeling) {
		this.strictModeling = strictModeling;
	}
	
	/**
	 * Collects every stored provision whose own guid equals the argument; an unmatched guid gives
	 * an empty list, not null.
	 */
	public List<Provision> resolveProvisions(String guid) {
		log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), guid);
		List<Provision> result = new ArrayList<>();
		Iterator<Map.Entry<String, Provision>> providerIt = provisions.entrySet().iterator();
		while(providerIt.hasNext()) {
			Map.Entry<String, Provision> entry = providerIt.next();
			if(entry.getValue().getGuid().equals(guid))
				result.add(entry.getValue());
		}
		return result;
	}

	public List<Provision> getPrewire() {
		return prewire;
	}

	public void setPrewire(List<Provision> prewire) {
		this.prewire = prewire;
	}

	/**
	 * Stores the provision under the guid rebuilt from its context path and stream name, replacing
	 * any entry with that key.
	 */
	public static void insert(Provision pojo) {
		String entryGuid = Provision.makeGuid(pojo.getContextPath(), pojo.getStreamName());
		log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), entryGuid);
		provisions.put(entryGuid, pojo);
	}

	public static void insert(JsonObject json) {
		Provision pojo = Provision.getGson().fromJson(json, Provision.class);
		log.debug(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), provisions.size(), pojo);
		provisions.put(Provision.makeGuid(pojo.getContextPath(), pojo.getStreamName()), pojo);
	}

	/**
	 * Removal is by the rebuilt key, so any provision with the same context path and stream name
	 * removes the stored one.
	 */
	public static void delete(Provision pojo) {
		provisions.remove(Provision.makeGuid(pojo.getContextPath(), pojo.getStreamName()));
	}

	/**
	 * Spring calls this after the bean's properties are set, so a configured prewire list is
	 * already present; each entry is logged with its parameters and primary ingest hosts, then
	 * stored, replacing any entry with the same guid.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		log.info(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""));
		if(prewire != null) {
			Iterator<Provision> provisIter = prewire.iterator();
			while(provisIter.hasNext()) {
				Provision provis = provisIter.next();
				log.info(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), provis.getGuid(), provis.getStreamName());
				Map<String,Object> params = provis.getParameters();
				if(params != null)
					log.info(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), params.toString());
				if(provis.getPrimaries() != null) {
					Iterator<Ingest> rtmpIter = provis.getPrimaries().iterator();
					while(rtmpIter.hasNext()) {
						Ingest rtmp = rtmpIter.next();
						log.info(StreamSubscriberState$StreamSubscriberStateListener.decryptString(""), rtmp.getHost());
					}
				}
				provisions.put(Provision.makeGuid(provis.getContextPath(), provis.getStreamName()), provis);
			}
		}
	}
}
