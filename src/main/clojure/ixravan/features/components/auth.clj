;; Stand-in for the platform's sign-in: a caller is known by the API token of its users row, sent as
;; "Authorization: Bearer TOKEN".
(ns ixravan.features.components.auth
  (:require [clojure.java.jdbc :as jdbc]))

;; The caller of request as {:user-id :identity :account-id}, or nil when the token is unknown or
;; missing.
(defn user [{:keys [db-spec]} request]
  (when-let [[_ token] (re-matches #"Bearer (.+)" (get-in request [:headers "authorization"] ""))]
    (first (jdbc/query db-spec ["SELECT id AS user_id, identity, account_id FROM users WHERE api_token = ?" token]))))
