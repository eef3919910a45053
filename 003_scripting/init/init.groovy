// Makes the lookup helpers callable by their plain names, e.g. getDocument("my document").
import at.ofai.gate.scripting.LRScriptConsole
def getNamed(name, type) { LRScriptConsole.getNamed(name, type) }
def getDocument(name) { LRScriptConsole.getDocument(name) }
def getCorpus(name) { LRScriptConsole.getCorpus(name) }
def getController(name) { LRScriptConsole.getController(name) }
