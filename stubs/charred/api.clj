;; Stand-in for charred.api, which no registry here serves. It holds only read-csv-supplier, and
;; hands the parsing on to clojure.data.csv.
(ns charred.api
  (:require [clojure.data.csv :as csv]
            [clojure.java.io :as io])
  (:import (java.util.function Supplier)))

;; A closeable supplier whose get gives the file's rows one at a time, as vectors of strings, and
;; nil once they are all read.
(defn read-csv-supplier [file]
  (let [reader (io/reader file)
        rows   (volatile! (csv/read-csv reader))]
    (reify
      Supplier
      (get [_]
        (let [[row & more] @rows]
          (vreset! rows more)
          row))
      java.lang.AutoCloseable
      (close [_] (.close reader)))))
