/*
 * Stand-in for the JAPE Plus transducer, which can't be had here: a classic JAPE transducer
 * (gate-core's gate.creole.Transducer) under the class name JapeParms uses for JAPE_PLUS.
 */
package gate.jape.plus;

import gate.creole.metadata.CreoleResource;

@CreoleResource(name = "JAPE-Plus Transducer (stand-in)")
public class Transducer extends gate.creole.Transducer {
}
