;; Stand-in for evolutionary-metrics.trends.dates, which no registry here serves. It holds only
;; string->date.
(ns evolutionary-metrics.trends.dates
  (:require [clj-time.format :as f]))

;; "2026-12-01" to the clj-time date-time at the start of that day, UTC.
(defn string->date [s]
  (f/parse (f/formatter "yyyy-MM-dd") s))
