// startupCorpus sees CORPUS, processDocument DOCUMENT; shutdownCorpus marks the corpus' documents.
function startupCorpus() { corpusSize = CORPUS.size(); }
function processDocument() { DOCUMENT.features.put("corpusSize", corpusSize); DOCUMENT.features.put("processed", DOCUMENT.name); }
function shutdownCorpus() { for each (var d in CORPUS) d.features.put("shutdown", true); }
