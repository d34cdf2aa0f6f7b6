/*
 * Unchecked exception signalling a PHP feature the analysis cannot handle; its message adds a
 * fixed prefix, and the raw feature name stays available through the getter.
 */
package com.lanrira.studio.analysis.eclipse.pdt;

public class UnsupportedFeatureException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String feautre;

        public UnsupportedFeatureException(String feautre) {
                super("PHP feature not supported: " + feautre);
                this.feautre = feautre;
        }

        public String getFeautre() {
                return feautre;
        }
}
