;; Drives the Ring handler from main/app end to end with hand-built request maps carrying ada's
;; bearer token, checking that each route reaches its handler and answers with the expected status,
;; JSON or CSV.
(ns ixravan.main-test
  (:require [cheshire.core :as json]
            [clojure.test :refer [deftest is]]
            [ixravan.main :as main]
            [ixravan.test-support :refer [system-with-data]])
  (:import (java.io ByteArrayInputStream)))

(deftest routes-reach-each-handler
  (let [app (main/app (system-with-data "results"))
        call (fn [method uri & [query body]]
               (app {:request-method method :uri uri :query-string query
                     :headers {"authorization" "Bearer ada-token" "content-type" "application/json"}
                     :body (ByteArrayInputStream. (.getBytes (or body "")))}))
        json-body #(json/parse-string (:body %) true)]
    (is (= 201 (:status (call :post "/api/analytics/tags" nil "{\"name\": \"backend\"}"))))
    (is (= {:id 1 :name "backend"} (json-body (call :get "/api/analytics/tags/1"))))
    ;; The only tag, backend, does not match the filter "front".
    (is (= [] (:tags (json-body (call :get "/api/analytics/tags" "filter=front&page=1")))))
    ;; Even with no events, page 1 and max-pages 1 come back.
    (is (= {:page 1 :max-pages 1 :outcomes []} (json-body (call :get "/api/safeguards/mcp/outcomes"))))
    ;; With no PR rows, the CSV body is just the header line, ending in a newline.
    (is (= "Pull Request,Date,Detected,Fixed,Ignored,Suppressed,Authors\n"
           (:body (call :get "/api/projects/1/analyses/1/safeguards/pr/outcomes.csv"))))
    (is (= 404 (:status (call :get "/api/analytics/unknown"))))))
