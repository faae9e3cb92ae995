(ns ixravan.delta.statistics.trends
  (:require [clj-time.core :as t]))

;; A month bucket such as "2026-2" to the first day of that month, or nil when it is no month.
(defn yy-mm->date [yy-mm]
  (when-let [[_ year month] (re-matches #"(\d{4})-(\d{1,2})" (str yy-mm))]
    (try
      (t/date-time (parse-long year) (parse-long month))
      (catch Exception _
        nil))))
