/*
 * Names the achievement contexts; DNAEngine builds one result context for each constant, and
 * SocialNetworkEngine uses MAIN.
 */
package dna.data.engine;

public enum ContextNames {
    MAIN
}
