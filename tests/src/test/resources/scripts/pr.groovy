// startupCorpus sees CORPUS, processDocument DOCUMENT; shutdownCorpus marks the corpus' documents.
def startupCorpus() { corpusSize = CORPUS.size() }
def processDocument() { DOCUMENT.features.corpusSize = corpusSize; DOCUMENT.features.processed = DOCUMENT.name }
def shutdownCorpus() { CORPUS.each { it.features.shutdown = true } }
