package com.veldano.activation;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class HashablePluginActivation {

	  private byte[] valueSeed = null;

		public HashablePluginActivation(byte[] valueSeed) {
			this.valueSeed = valueSeed;
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 31).append(valueSeed)
					.toHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}

			if (obj instanceof HashablePluginActivation) {
				HashablePluginActivation other = (HashablePluginActivation) obj;
				return new EqualsBuilder().append(valueSeed, other.valueSeed).isEquals();
			} else {
				return false;
			}
		}

		public byte[] getValueSeed() {
				return valueSeed;
		}

}
