// Makes the lookup helpers callable by their plain names, e.g. getDocument("my document").
// Java.type resolves names through the thread's context class loader, which does not see this
// plugin's classes; GATE's class loader, which also searches the plugins' loaders, does.
var LRScriptConsole = Java.type("gate.Gate").getClassLoader()
    .loadClass("at.ofai.gate.scripting.LRScriptConsole").static;
function getNamed(name, type) { return LRScriptConsole.getNamed(name, type); }
function getDocument(name) { return LRScriptConsole.getDocument(name); }
function getCorpus(name) { return LRScriptConsole.getCorpus(name); }
function getController(name) { return LRScriptConsole.getController(name); }
