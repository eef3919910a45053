# startupCorpus sees CORPUS, processDocument DOCUMENT; shutdownCorpus marks the corpus' documents.
def startupCorpus() $corpusSize = CORPUS.size end
def processDocument() DOCUMENT.features.put("corpusSize", $corpusSize); DOCUMENT.features.put("processed", DOCUMENT.name) end
def shutdownCorpus() CORPUS.each { |d| d.features.put("shutdown", true) } end
