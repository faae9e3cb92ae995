(ns ixravan.util.json
  (:require [cheshire.core :as json]
            [clojure.java.io :as io]))

;; The JSON content of file with keyword keys, or nil when the file does not exist.
(defn read-when-exists [file]
  (when (.exists (io/file file))
    (with-open [reader (io/reader file)]
      (json/parse-stream reader true))))
