#!/bin/bash
# Builds every module, runs the unit tests (Maven) and then the tests inside a real Eclipse workbench.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B clean verify
ide/run-tests.sh
