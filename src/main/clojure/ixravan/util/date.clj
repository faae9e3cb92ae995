(ns ixravan.util.date
  (:require [clj-time.format :as f]))

;; date-str when given, else default-date-time as yyyy-MM-dd.
(defn get-date-string [date-str default-date-time]
  (or date-str (f/unparse (f/formatter "yyyy-MM-dd") default-date-time)))
