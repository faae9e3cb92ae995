(ns ixravan.test-support
  (:require [clojure.java.jdbc :as jdbc]
            [ixravan.main :as main])
  (:import (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)))

(def ada {:headers {"authorization" "Bearer ada-token"}})
(def bob {:headers {"authorization" "Bearer bob-token"}})

(defn temp-dir []
  (str (Files/createTempDirectory "ixravan" (make-array FileAttribute 0))))

(defn db [system]
  ((:analytics-db-source system)))

;; The system of the start on a new in-memory database: ada (user 1) of account 1 with projects 1
;; and 2, bob (user 2) of account 2 with project 3.
(defn system-with-data [results-dir]
  (let [db-spec (main/db-spec (str "jdbc:h2:mem:" (gensym "test") ";DB_CLOSE_DELAY=-1"))]
    (main/apply-schema db-spec)
    (jdbc/insert-multi! db-spec :users [{:identity "ada" :account-id 1 :api-token "ada-token"}
                                        {:identity "bob" :account-id 2 :api-token "bob-token"}])
    (jdbc/insert-multi! db-spec :projects [{:account-id 1 :name "Payments"}
                                           {:account-id 1 :name "Billing"}
                                           {:account-id 2 :name "Other"}])
    (main/system db-spec results-dir)))
