;; CSV reading helpers built on semantic-csv and charred. mapify is a transducer that takes the
;; first row as the header and emits each later row as a struct map keyed by the keywordized
;; headers. read-csv and read-csv-v2 load a whole file through semantic-csv and return [] when the
;; file is absent. with-csv-source streams an existing file through a charred supplier.
(ns ixravan.util.csv
  (:require [charred.api :as charred]
            [clojure.java.io :as io]
            [ixravan.util.data :as data]
            [semantic-csv.core :as scsv])
  (:import (java.io File)))

(defn ^{:doc "Returns transducer that turns seq of vectors, header + data CSV representation
  into a seq of maps.

  This transducer is not thread-safe (writing a threadsafe one would make this very much slower)."}
  mapify [rf]
  ;; The header lives in a volatile inside each transducer instance, so the first row seen sets it
  ;; once.
  (let [header (volatile! nil)]
    (fn
      ([] (rf))
      ([result] (rf result))
      ([result input]
       (if-let [h @header]
         (rf result (apply struct h input))
         ;; The header row is consumed, not passed on: ["a" "b"] then ["1" "2"] yields {:a "1" :b
         ;; "2"}.
         (do (vreset! header (apply create-struct (mapv keyword input)))
             result))))))

(defmacro with-csv-source
  "Executes the body if file CSV exists with charred Supplier bound to sym,
  closes the Supplier on block exit"
  [[sym f :as _binding] & body]
  `(data/with-existing-file [f# ~f]
     (with-open [~sym (charred/read-csv-supplier f#)]
       ~@body)))

(defn read-csv
  ([^String dir ^String filename mappify extra-opts]
   (let [file (io/file dir filename)]
     (if (.exists ^File file)
       ;; extra-opts are merged last, so their :mappify overrides the positional argument.
       (scsv/slurp-csv file (merge {:mappify mappify} extra-opts))
       [])))
  ([dir filename mappify]
   (read-csv dir filename mappify {}))
  ([dir filename]
   (read-csv dir filename true {}))
  ([^String source]
   (let [file (io/file source)]
     (read-csv (.getParent ^File file) (.getName ^File file) true {}))))

(defn ^{:doc "Like `read-csv` but with a simplified signature and a better `remove-comments` default."
        :arglists '([filename & [{:keys [mappify remove-comments] :or {mappify true remove-comments false} :as options}]])}
  read-csv-v2
  [filename & [{:keys [mappify remove-comments] :or {mappify true remove-comments false} :as options}]]
  (let [file (io/file filename)]
    (read-csv (.getParent ^File file)
              (.getName ^File file)
              mappify
              ;; remove-comments defaults to false and goes to slurp-csv with every other option.
              (assoc options :mappify mappify :remove-comments remove-comments))))

(def slurp-csv scsv/slurp-csv)
(def spit-csv scsv/spit-csv)
(def cast-with scsv/cast-with)
(def vectorize scsv/vectorize)
(def ->int scsv/->int)
(def ->double scsv/->double)
(def ->float scsv/->float)
(def ->boolean scsv/->boolean)
