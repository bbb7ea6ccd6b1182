#!/bin/sh
# Rebuild the encounter scripts (type-11 packs) from data/scripts:
#   stage-template.txt + the table below -> a filled-in source in a temporary file -> src/main/resources/r/<id>.bin
#   8192-tutorial.txt -> src/main/resources/r/8192.bin
# Table: id | stage name | plan | place | thing | memory kind (0-2). @MEM@ = the memory round's 4 result labels:
# BattleScene.resultCode is 1/0/2 for a picked item of kind 0/1/2 and 3 for a time out, so the right answer of
# kind k is result 1, 0, 2 for k = 0, 1, 2.
set -e
cd "$(dirname "$0")/.."
S=data/scripts
R=src/main/resources/r
while IFS='|' read -r id name plan place thing kind; do
    case $kind in
        0) mem='d0mem_no d0mem_yes d0mem_no d0mem_slow' ;;
        1) mem='d0mem_yes d0mem_no d0mem_no d0mem_slow' ;;
        2) mem='d0mem_no d0mem_no d0mem_yes d0mem_slow' ;;
    esac
    src=${TMPDIR:-/tmp}/script-$id.txt
    { grep -v '^#T' $S/stage-template.txt | sed -e "s|@NAME@|$name|g" -e "s|@PLAN@|$plan|g" -e "s|@PLACE@|$place|g" \
          -e "s|@THING@|$thing|g" -e "s|@KIND@|$kind|g" -e "s|@MEM@|$mem|g"
    } > "$src"
    python3 tools/packscript.py "$src" $R/$id.bin > /dev/null
    rm -f "$src"
done <<'EOF'
8704|Park|a walk in the park|the park|the ducks|0
8705|Cafe|coffee at the cafe|the cafe|the cakes|1
8706|Cinema|a film at the cinema|the cinema|old films|2
8707|Beach|a day at the beach|the beach|the waves|0
8708|Disco|a night at the disco|the disco|the music|1
8709|Museum|a visit to the museum|the museum|the paintings|2
8720|Zoo|a trip to the zoo|the zoo|the penguins|0
8721|Bowling|a game of bowling|the bowling alley|strikes|1
8722|Pizzeria|dinner at the pizzeria|the pizzeria|the pizza|2
8723|Funfair|an evening at the funfair|the funfair|the big wheel|0
8724|Concert|a concert|the concert|the band|1
8725|Lake|a boat trip on the lake|the lake|the swans|2
EOF
python3 tools/packscript.py $S/8192-tutorial.txt $R/8192.bin > /dev/null
