/*
 * Stand-in for the JAPEBackRefs transducer, which can't be had here: a classic JAPE transducer
 * (gate-core's gate.creole.Transducer) under the class name JapeParms uses for JAPE_OFAIBACKREFS.
 */
package at.ofai.gate.japebackrefs;

import gate.creole.Transducer;
import gate.creole.metadata.CreoleResource;

@CreoleResource(name = "JAPEBackRefs (stand-in)")
public class JAPEBackRefs extends Transducer {
}
