;; Names of an analysis's result files.
(ns ixravan.analysis.paths)

(def delta-trend-results-json "delta-trend-results.json")

(def delta-detailed-pr-statistics-result-json "delta-detailed-pr-statistics.json")
