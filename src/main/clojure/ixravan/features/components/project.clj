;; The platform's projects, as the API handlers see them.
(ns ixravan.features.components.project
  (:require [clojure.java.jdbc :as jdbc]))

;; The projects of the user's account, {:id :name}.
(defn all-accessible-projects [{:keys [db-spec]} user]
  (jdbc/query db-spec ["SELECT id, name FROM projects WHERE account_id = ? ORDER BY id" (:account-id user)]))
