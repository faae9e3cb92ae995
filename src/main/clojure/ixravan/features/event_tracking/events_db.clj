;; Stored events of the platform's users.
(ns ixravan.features.event-tracking.events-db
  (:require [cheshire.core :as json]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

;; The user's events whose type starts with prefix, oldest first, as {:event_type :event_data
;; :created_at} with the stored JSON of event_data parsed to a keyword map.
(defn get-events-by-type-prefix-and-user [db-spec prefix user]
  (jdbc/query db-spec
              ["SELECT event_type, event_data, created_at FROM events WHERE user_id = ? AND event_type LIKE ? ORDER BY created_at, id"
               (:user-id user) (str prefix "%")]
              {:identifiers str/lower-case
               :row-fn      #(update % :event_data json/parse-string true)}))
