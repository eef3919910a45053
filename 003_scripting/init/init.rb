# Makes the lookup helpers callable by their plain names, e.g. getDocument("my document").
java_import "at.ofai.gate.scripting.LRScriptConsole"
def getNamed(name, type) LRScriptConsole.getNamed(name, type) end
def getDocument(name) LRScriptConsole.getDocument(name) end
def getCorpus(name) LRScriptConsole.getCorpus(name) end
def getController(name) LRScriptConsole.getController(name) end
