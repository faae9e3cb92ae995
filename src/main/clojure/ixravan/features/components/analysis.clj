;; The analyses of a project and the result files that they leave under the results directory.
(ns ixravan.features.components.analysis
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]))

;; The newest analysis of the project whose status is success, or nil.
(defn latest-successful-analysis [{:keys [db-spec]} project-id]
  (first (jdbc/query db-spec ["SELECT id, project_id, status FROM analyses WHERE project_id = ? AND status = ? ORDER BY id DESC LIMIT 1"
                              project-id "success"])))

;; A function from a result file's name to that file of the analysis: results-dir/project-id/analysis-id/name.
(defn local-analysis-result-path [{:keys [results-dir]} project-id analysis-id]
  (fn [file-name]
    (io/file results-dir (str project-id) (str analysis-id) file-name)))
