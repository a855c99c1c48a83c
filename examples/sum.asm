	.data
a:
	70
	80
	-5
n:
	3
sum:
	0
	.text
main:
	load %x0, $n, %x4
	add %x0, %x0, %x3
	add %x0, %x0, %x5
loop:
	beq %x3, %x4, done
	load %x3, $a, %x6
	add %x5, %x6, %x5
	addi %x3, 1, %x3
	jmp loop
done:
	store %x5, $sum, %x0
	divi %x5, 7, %x7
	end
